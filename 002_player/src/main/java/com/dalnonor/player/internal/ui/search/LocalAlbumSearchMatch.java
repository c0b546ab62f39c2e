package com.dalnonor.player.internal.ui.search;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.search.SearchProvider;

/**
 * The album that matched the search.
 */
public class LocalAlbumSearchMatch extends LocalSearchMatch {

	private final Album fAlbum;

	/**
	 * @param label
	 *            the label to show for this search match
	 * @param album
	 *            the album of this search match
	 * @param searchProvider
	 *            the provider that created this match.
	 */
	public LocalAlbumSearchMatch(String label, Album album, SearchProvider searchProvider) {
		super(label, searchProvider);
		// Stored as passed, with no null check. The label, icon and provider come from
		// LocalSearchMatch; only the album is added here.
		fAlbum = album;
	}

	/**
	 * @return the album
	 */
	public Album getAlbum() {
		return fAlbum;
	}
}
