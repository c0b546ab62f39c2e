package com.dalnonor.player.core.media;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class MediaInfoTest {

	/** A store's track whose artist, album and song names are all empty, collected for download. */
	@Test
	void mediaWithoutTagsCanBeKeptInASet() throws Exception {
		MediaInfo track = MediaInfoBuilder.createBuilder().setSongName("").setAlbumName("").setArtistName("").build();
		Set<MediaInfo> downloads = new HashSet<>();
		downloads.add(track);
		assertTrue(downloads.contains(track));
	}
}
