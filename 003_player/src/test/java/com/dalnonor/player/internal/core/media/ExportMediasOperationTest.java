package com.dalnonor.player.internal.core.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.CoreTestSupport;
import com.dalnonor.player.internal.core.network.MP3MediaInfo;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportMediasOperationTest {

	@BeforeAll
	static void registry() throws Exception {
		CoreTestSupport.startRegistry();
	}

	private static void assertCopy(File source, File copy) throws Exception {
		assertTrue(copy.isFile(), copy.toString());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	void organizedExportCopiesAndRenamesIntoArtistAlbumFolders(@TempDir File source, @TempDir File target) throws Exception {
		File m1 = CoreTestSupport.copy(source, "m1.mp3");
		File m2 = CoreTestSupport.copy(source, "m2.mp3");
		File b1 = CoreTestSupport.copy(source, "sub/b1.mp3");
		File out = new File(target, "export/music");
		ExportMediasOperation operation = new ExportMediasOperation(
				new LocalMediaInfo[] { MediaInfo.create(m1), MediaInfo.create(m2), MediaInfo.create(b1) }, out,
				new ExportMediasOperation.ExportMediasOperationOption(true, true));
		operation.run(new NullProgressMonitor());

		File album = new File(out, "Motörhead-like Ü/Überalbum");
		assertCopy(m1, new File(album, "Motörhead-like Ü - Überalbum - 01 - Erste.mp3"));
		assertCopy(m2, new File(album, "Motörhead-like Ü - Überalbum - 02 - Zweite.mp3"));
		assertCopy(b1, new File(out, "Beta Band/Blue/Beta Band - Blue - 03 - Song B.mp3"));
		assertEquals(0, operation.getFailedExports().length);
	}

	@Test
	void albumOfSeveralArtistsGoesUnderVariousArtistsAndPlainExportKeepsNames(@TempDir File source, @TempDir File target)
			throws Exception {
		File m1 = CoreTestSupport.copy(source, "m1.mp3");
		File b1 = CoreTestSupport.copy(source, "sub/b1.mp3");
		new MP3MediaInfo(b1).setAlbumName("Überalbum");
		LocalMediaInfo[] medias = { MediaInfo.create(m1), MediaInfo.create(b1) };

		new ExportMediasOperation(medias, target, new ExportMediasOperation.ExportMediasOperationOption(false, true))
				.run(new NullProgressMonitor());
		assertCopy(m1, new File(target, "Various Artists/Überalbum/m1.mp3"));
		assertCopy(b1, new File(target, "Various Artists/Überalbum/b1.mp3"));

		File flat = new File(target, "flat");
		new ExportMediasOperation(medias, flat, new ExportMediasOperation.ExportMediasOperationOption(false, false))
				.run(new NullProgressMonitor());
		assertArrayEquals(new String[] { "b1.mp3", "m1.mp3" }, java.util.Arrays.stream(flat.list()).sorted().toArray());
	}
}
