package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.media.musicbrainz.Musicbrainz;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzAlbum;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.w3c.dom.Element;

/**
 * Base of the actions that show a page about the album of the selected media. The album is
 * looked up in Musicbrainz; when it is not found, search is called instead. Opening the page and
 * reporting errors are the artist actions'.
 */
public abstract class SearchAlbumInfoPageAction extends SearchArtistInfoPageAction {

	public SearchAlbumInfoPageAction(final IWorkbenchWindow window) {
		super(window);
	}

	@Override
	protected void selectionChanged(final ISelection selection) {
		MediaInfo info = getMediaInfo(selection);
		setEnabled(info != null && info.getAlbumName() != null);
	}

	/**
	 * The first Musicbrainz release of the media's album and artist whose title equals the album
	 * name, case ignored. When there is none, search is called and null returned; a failed query
	 * is reported through handleError and also gives null.
	 */
	protected MusicbrainzAlbum getAlbum(final MediaInfo info) {
		MusicbrainzAlbum[] albums;
		try {
			Element root = query(Musicbrainz.getAlbumInfo(info.getAlbumName(),
					info.getArtistName(), null, true, 25));
			albums = Musicbrainz.parseAlbumList(root.getElementsByTagName("release-list").item(0)); //$NON-NLS-1$
		} catch (Exception e) {
			handleError(e);
			return null;
		}
		for (MusicbrainzAlbum album : albums) {
			if (info.getAlbumName().equalsIgnoreCase(album.getTitle())) {
				return album;
			}
		}
		search(info);
		return null;
	}
}
