/*
 * Represents one Jamendo artist in search results and asks JamendoMusicLoader for that artist's
 * downloadable media. The artist info is either given to the constructor or built lazily from the
 * match's id and label on the first getArtist call.
 */
package com.dalnonor.player.internal.jamendo.search;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.internal.jamendo.core.search.JamendoArtist;
import com.dalnonor.player.internal.jamendo.transfer.JamendoMusicLoader;
import com.dalnonor.player.jamendo.common.JamendoUtils;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A search match for a Jamendo artist
 */
public class JamendoArtistSearchMatch extends JamendoSearchMatch {

	private JamendoUtils.ArtistInfo fArtist;

	public JamendoArtistSearchMatch(String label, JamendoUtils.ArtistInfo artist, SearchProvider provider) {
		super(label, artist.id, provider);
		fArtist = artist;
	}
	
	public JamendoArtistSearchMatch(JamendoArtist artist, SearchProvider provider) {
		// The label is the artist name; fArtist stays null until getArtist fills it.
		super(artist.getName(), String.valueOf(artist.getJamendoId()), provider);
	}

	public JamendoUtils.ArtistInfo getArtist() {
		if (fArtist == null) {
			// Built once from the inherited id and label, with null as the third argument, then
			// cached for later calls.
			fArtist = new JamendoUtils.ArtistInfo(getJamendoId(), getLabel(), null);
		}
		return fArtist;
	}

	@Override
	public DownloadableMedia[] getMedias(IProgressMonitor monitor) {
		// Resolves the artist info first, so both kinds of construction reach the loader the same
		// way.
		return JamendoMusicLoader.getMediasToDownload(getArtist(), monitor);
	}
}
