/*
 * Represents one Jamendo album in search results and passes its album info to JamendoMusicLoader
 * to list downloadable media. The first constructor stores ready-made album info. The second
 * stores only the album name, and getAlbumInfo builds the info later from the id and that name.
 */
package com.dalnonor.player.internal.jamendo.search;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.internal.jamendo.core.search.JamendoAlbum;
import com.dalnonor.player.internal.jamendo.core.search.JamendoArtist;
import com.dalnonor.player.internal.jamendo.transfer.JamendoMusicLoader;
import com.dalnonor.player.jamendo.common.JamendoUtils;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A search match for a Jamendo album
 */
public class JamendoAlbumSearchMatch extends JamendoSearchMatch {

	private JamendoUtils.AlbumInfo fAlbumInfo;
	private String fAlbumName;

	public JamendoAlbumSearchMatch(String label, JamendoUtils.AlbumInfo albumInfo, SearchProvider provider) {
		super(label, albumInfo.id, provider);
		fAlbumInfo = albumInfo;
	}

	public JamendoAlbumSearchMatch(JamendoAlbum album, JamendoArtist artist, JamendoSearchProvider provider) {
		// The label joins the album and artist names with " - ". For example, album "A" by artist
		// "B" gives "A - B". The numeric Jamendo id is stored as a string.
		super(album.getName() + " - " + artist.getName(), String.valueOf(album.getJamendoId()), provider); //$NON-NLS-1$
		fAlbumName = album.getName();
	}

	public JamendoUtils.AlbumInfo getAlbumInfo() {
		if (fAlbumInfo == null) {
			// Built on the first call from the inherited id and the stored name, then cached, so
			// later calls return the same object.
			fAlbumInfo = new JamendoUtils.AlbumInfo(getJamendoId(), fAlbumName);
		}
		return fAlbumInfo;
	}
	
	@Override
	public DownloadableMedia[] getMedias(IProgressMonitor monitor) {
		// Goes through getAlbumInfo, so matches made by either constructor reach the loader with
		// album info set.
		return JamendoMusicLoader.getMediasToDownload(getAlbumInfo(), true, monitor);
	}
}
