package com.dalnonor.player.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.CoreTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A store download into the artist/album folders of the music folder. */
class URLDownloadTest {

	@BeforeAll
	static void registry() throws Exception {
		CoreTestSupport.startRegistry();
	}

	@Test
	void cancelledDownloadLeavesNoFile(@TempDir File dir) throws Exception {
		File song = CoreTestSupport.copy(new File(dir, "store"), "m1.mp3");
		File music = new File(dir, "music");
		music.mkdirs();
		URLDownload download = new URLDownload(MediaInfo.create(song), song.toURI().toURL(), music) {
		};
		// the user cancels once the first bytes have arrived
		NullProgressMonitor monitor = new NullProgressMonitor() {
			public void worked(int work) {
				setCanceled(true);
			}
		};

		assertNull(download.download(monitor));
		try (var files = Files.walk(music.toPath())) {
			assertEquals(0, files.filter(Files::isRegularFile).count());
		}
	}
}
