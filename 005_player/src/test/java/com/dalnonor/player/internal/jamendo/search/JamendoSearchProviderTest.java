package com.dalnonor.player.internal.jamendo.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.search.IMediaSearchPattern;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.internal.jamendo.JamendoMediaInfo;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;

import org.junit.jupiter.api.Test;

/**
 * The Jamendo provider takes artist searches (the first-start random song) and,
 * for a song carrying a Jamendo track id, album and discography searches; it refuses songs.
 */
class JamendoSearchProviderTest {

	private static IMediaSearchPattern pattern(SearchType type, MediaInfo media) {
		return new IMediaSearchPattern() {
			public SearchType getType() {
				return type;
			}

			public MediaInfo getMedia() {
				return media;
			}
		};
	}

	@Test
	void handlesArtistsAndJamendoSongsOnly() {
		JamendoSearchProvider provider = new JamendoSearchProvider();
		MediaInfo jamendoSong = new JamendoMediaInfo("71", "One", "First", "Ann", 1);
		MediaInfo otherSong = new JamendoMediaInfo(null, "One", "First", "Ann", 1);

		assertEquals("71", JamendoUtils.getJamendoTrackId(jamendoSong));
		assertTrue(provider.canHandle(pattern(SearchType.ARTIST, null)));
		assertFalse(provider.canHandle(pattern(SearchType.SONG, null)));
		assertTrue(provider.canHandle(pattern(SearchType.DISCOGRAPY, jamendoSong)));
		assertFalse(provider.canHandle(pattern(SearchType.ALBUM_SONGS, otherSong)));
	}
}
