package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.media.musicbrainz.Musicbrainz;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzArtist;

import java.net.URL;

import org.eclipse.ui.IWorkbenchWindow;

/**
 * Opens the first page of the given Musicbrainz URL relation type (for example "Wikipedia") of
 * the selected artist. An artist without such a page goes to search.
 */
public abstract class SearchArtistUrlInfoPageAction extends SearchArtistInfoPageAction {

	private final String fUrlType;

	public SearchArtistUrlInfoPageAction(final IWorkbenchWindow window, final String urlType) {
		super(window);
		fUrlType = urlType;
	}

	@Override
	public void run(final MediaInfo info) {
		MusicbrainzArtist artist = getArtist(info);
		if (artist == null) {
			return;
		}
		URL[] urls;
		try {
			urls = Musicbrainz.parseURLList(query(Musicbrainz.getArtistInfo(artist.getId())), fUrlType);
		} catch (Exception e) {
			handleError(e);
			return;
		}
		if (urls.length == 0) {
			search(info);
		} else {
			openURL(urls[0]);
		}
	}
}
