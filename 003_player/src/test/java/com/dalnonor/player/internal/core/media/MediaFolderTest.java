package com.dalnonor.player.internal.core.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.CoreTestSupport;
import com.dalnonor.player.internal.core.network.Client;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaFolderTest {

	@BeforeAll
	static void registry() throws Exception {
		CoreTestSupport.startRegistry();
	}

	/** A finished download makes the client organize its download folder. */
	@Test
	void downloadIsMovedIntoArtistAlbumAndZeroScoredMediaIsDeleted(@TempDir File downloads) throws Exception {
		File old = CoreTestSupport.copy(new File(downloads, "Beta Band/Blue"), "sub/b1.mp3");
		Library library = new Library(false);
		Client client = new Client(0, UUID.randomUUID(), -1, downloads, 2048, library);
		CoreTestSupport.join(library);
		MediaId oldId = library.getMedias()[0].getId();
		client.getScoreBoard().score(oldId, IScoreBoard.Score.VERY_BAD);

		File loose = CoreTestSupport.copy(downloads, "m1.mp3");
		LocalMediaInfo download = MediaInfo.create(loose);
		library.addDownloadedMedia(download);
		CoreTestSupport.join(library);

		File sorted = new File(downloads, "Motörhead-like Ü/Überalbum/m1.mp3");
		assertFalse(loose.exists());
		assertTrue(sorted.isFile());
		assertEquals(sorted, ((LocalMediaInfo) library.getMedia(download.getId())).getFile());
		assertFalse(old.exists());
		assertFalse(new File(downloads, "Beta Band/Blue").exists());
		assertNull(library.getMedia(oldId));
		assertEquals(1, library.getLocalMediaSize());
	}
}
