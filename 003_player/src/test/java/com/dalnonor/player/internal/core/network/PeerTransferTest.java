package com.dalnonor.player.internal.core.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.internal.core.CoreTestSupport;
import com.dalnonor.player.internal.core.media.Library;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two clients on loopback ports: one downloads a well-scored MP3 (non-ASCII tags) from the other, then leaves. */
class PeerTransferTest {

	@BeforeAll
	static void registry() throws Exception {
		CoreTestSupport.startRegistry();
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	@Test
	void connectedPeerDownloadsScoredSong(@TempDir File dir) throws Exception {
		File shared = new File(dir, "shared");
		File song = CoreTestSupport.copy(shared, "m1.mp3");
		// with tags this short and non-ASCII, a text length sent in chars instead of UTF-8 bytes
		// cuts the promised media info and the upload is never read
		new MP3MediaInfo(song).setSongName("Öl");
		File downloads = new File(dir, "downloads");
		downloads.mkdirs();

		Library sharerLibrary = new Library(true);
		sharerLibrary.addRoot(shared);
		Client sharer = new Client(freePort(), UUID.randomUUID(), freePort(), null, 2048, sharerLibrary);
		MediaId id = MediaInfo.create(song).getId();
		sharer.getScoreBoard().score(id, IScoreBoard.Score.GOOD);
		Client downloader = new Client(freePort(), UUID.randomUUID(), freePort(), downloads, 2048, new Library(true));
		sharer.start();
		downloader.start();
		try {
			for (int i = 0; !downloader.isConnected(); i++) {
				try {
					downloader.connect("127.0.0.1", sharer.getPort());
					await("connected", downloader::isConnected);
				} catch (IOException e) {
					if (i > 50) throw e;
					Thread.sleep(100); // the server thread is still binding
				}
			}
			RemoteNode node = downloader.getNetwork().getNode(sharer.getUUID());
			await("score board received", () -> node.getScoreBoard().getPoints(id) == 75);
			assertEquals(1, sharer.getConnectionCount());

			// what the Downloader thread does on each round
			MediaId[] wanted = new NetOfTasteDownloadStrategy(downloader, 1000).getMediasToDownload();
			assertArrayEquals(new MediaId[] { id }, wanted);
			CountDownLatch finished = new CountDownLatch(1);
			downloader.getDownloadManager().addListener(new DownloadManager.DownloadManagerListener() {
				public void downloadFinished(Download download) {
					finished.countDown();
				}
			});
			downloader.download(node, wanted[0]);

			assertTrue(finished.await(10, TimeUnit.SECONDS), "download finished");
			LocalMediaInfo got = (LocalMediaInfo) downloader.getLibrary().getMedia(id);
			assertEquals("Motörhead-like Ü", got.getArtistName());
			// the finished download is sorted into the artist/album folder
			assertEquals(new File(downloads, "Motörhead-like Ü/Überalbum/m1.mp3"), got.getFile());
			assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(got.getFile().toPath()));
			assertArrayEquals(new MediaId[] { id }, downloader.getLibrary().getDownloadedMedias());

			// stopping closes the connection without a disconnect message: the end of stream alone
			// must drop the peer on the other side
			downloader.stop();
			await("peer dropped", () -> !sharer.isConnected());
		} finally {
			downloader.stop();
			sharer.stop();
		}
	}
}
