/*
 * Searches the local library for albums, artists or songs whose display label matches a string
 * pattern. search builds one StringMatcher from the pattern and compares it against the
 * EvolutionPlayerLabelProvider text of each library item of the requested type. Each hit is
 * wrapped in the matching LocalSearchMatch subclass, with this provider recorded on it.
 */
package com.dalnonor.player.internal.ui.search;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.search.ISearchPattern;
import com.dalnonor.player.core.media.search.IStringSearchPattern;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;

import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.core.text.StringMatcher;

/**
 * The search provider implmentation that searches for local medias.
 */
public class LocalMediaSearchProvider extends SearchProvider {

	/** Id for this search provider */
	public static final String ID = "com.dalnonor.player.ui.localMediaSearchProvider";

	/**
	 * Accepts only the album, artist and song search types; search returns null for any other
	 * type.
	 */
	@Override
	public boolean canHandle(ISearchPattern searchPattern) {
		if (searchPattern.getType() == SearchType.ALBUM)
			return true;
		if (searchPattern.getType() == SearchType.ARTIST)
			return true;
		if (searchPattern.getType() == SearchType.SONG)
			return true;
		return false;
	}

	@Override
	public String getName() {
		return "Local Medias";
	}

	/**
	 * The pattern must be an IStringSearchPattern, since it is cast without a check.
	 */
	@Override
	public SearchMatch[] search(ISearchPattern searchPattern, IProgressMonitor monitor) {

		String pattern = ((IStringSearchPattern) searchPattern).getPattern();

		// The flags ignore case and keep wildcards active, and a label must match the pattern as a
		// whole. "beat*" matches "Beatles", but "beat" alone does not.
		final StringMatcher matcher = new StringMatcher(pattern, true, false);

		if (searchPattern.getType() == SearchType.ALBUM) {
			ArrayList<LocalAlbumSearchMatch> result = new ArrayList<LocalAlbumSearchMatch>();
			EvolutionPlayerLabelProvider labelProvider = new EvolutionPlayerLabelProvider();
			IStructuredLibrary library = EvolutionPlayerCore.getStructuredLibrary();
			Album[] albums = library.getAlbums(monitor);
			for (Album album : albums) {
				String label = labelProvider.getText(album);
				if (matcher.match(label)) {
					result.add(new LocalAlbumSearchMatch(label, album, this));
				}
			}
			return result.toArray(new LocalAlbumSearchMatch[result.size()]);
		}

		else if (searchPattern.getType() == SearchType.ARTIST) {
			ArrayList<LocalArtistSearchMatch> result = new ArrayList<LocalArtistSearchMatch>();
			EvolutionPlayerLabelProvider labelProvider = new EvolutionPlayerLabelProvider();
			IStructuredLibrary library = EvolutionPlayerCore.getStructuredLibrary();
			Artist[] artists = library.getArtists(monitor);
			for (Artist artist : artists) {
				String label = labelProvider.getText(artist);
				if (matcher.match(label)) {
					result.add(new LocalArtistSearchMatch(label, artist, this));
				}
			}
			return result.toArray(new LocalArtistSearchMatch[result.size()]);
		}

		else if (searchPattern.getType() == SearchType.SONG) {
			// A HashSet is used because LocalMediaSearchMatch compares by its media, so a media
			// listed twice in the library is reported only once.
			HashSet<LocalMediaSearchMatch> result = new HashSet<LocalMediaSearchMatch>();
			EvolutionPlayerLabelProvider labelProvider = new EvolutionPlayerLabelProvider();
			ILibrary library = EvolutionPlayerCore.getLibrary();
			LocalMediaInfo[] medias = library.getMedias();
			for (LocalMediaInfo media : medias) {
				String label = labelProvider.getText(media);
				Image image = labelProvider.getImage(media);
				// Media whose file no longer exists on disk are left out of the song results.
				if (media.getFile().exists()) {
					if (matcher.match(label)) {
						result.add(new LocalMediaSearchMatch(label, image, media, this));
					}
				}
			}
			return result.toArray(new LocalMediaSearchMatch[result.size()]);
		}

		return null;
	}
}
