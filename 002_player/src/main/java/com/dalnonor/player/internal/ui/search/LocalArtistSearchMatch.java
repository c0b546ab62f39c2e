package com.dalnonor.player.internal.ui.search;

import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.search.SearchProvider;

/**
 * The artist that matched the search.
 */
public class LocalArtistSearchMatch extends LocalSearchMatch {

	private final Artist fArtist;

	/**
	 * @param label
	 *            the label to show for this search match
	 * @param artist
	 *            the artist of this search match
	 * @param searchProvider
	 *            the provider that created this match.
	 */
	public LocalArtistSearchMatch(String label, Artist artist, SearchProvider searchProvider) {
		super(label, searchProvider);
		// Stored as passed, with no null check. The label, icon and provider come from
		// LocalSearchMatch; only the artist is added here.
		fArtist = artist;
	}

	/**
	 * @return the artist
	 */
	public Artist getArtist() {
		return fArtist;
	}
}
