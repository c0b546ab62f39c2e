package com.dalnonor.player.internal.ui.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.MediaInfoBuilder;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Artwork a provider found is copied into the artwork folder that the preferences name. */
class AlbumArtworkPartTest {

	@Test
	void artworkIsCopiedIntoARelativeFolder(@TempDir File dir) throws Exception {
		File cover = new File(dir, "1.400.png");
		Files.write(cover.toPath(), new byte[] { 1, 2, 3 });
		MediaInfo info = MediaInfoBuilder.createBuilder().setArtistName("Ada Lumen").setAlbumName("Northern Lights").build();

		File copy = AlbumArtworkPart.loadImage(info, cover.toURI().toURL(), "target");
		try {
			assertEquals(new File("target", "Ada Lumen_Northern Lights.png"), copy);
			assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
		} finally {
			copy.delete();
		}
	}
}
