package com.dalnonor.player.internal.oggvorbis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnonor.player.oggvorbis.OggThreadedPlayer;
import com.dalnonor.player.ui.musicplayer.MusicPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** tagged.ogg: 3 s of 22050 Hz mono, tagged by oggenc (title, artist, album, track 3). */
class OggVorbisTest {

	private static final File OGG = new File("src/test/resources/tagged.ogg");

	@Test
	void readsTheTagsOfAnOggFile() {
		OggMediaInfoProvider provider = new OggMediaInfoProvider();
		assertTrue(provider.canHandle(new File("Song.OGG")));
		OggMediaInfo info = (OggMediaInfo) provider.parse(OGG);
		assertEquals("Test Title", info.getSongName());
		assertEquals("Test Artist", info.getArtistName());
		assertEquals("Test Album", info.getAlbumName());
		assertEquals(3, info.getTrackNumber());
		assertEquals(3000, info.getDuration(), 50);
	}

	/** Plays on the sound card stand-in (set in pom.xml), which appends the samples to pcm.raw. */
	@Test
	void playsTheSongToItsEnd() throws Exception {
		File pcm = new File(System.getenv("PLAYER_PCM_FILE"));
		pcm.delete();
		OggMediaInfo info = (OggMediaInfo) new OggMediaInfoProvider().parse(OGG);
		MusicPlayer player = new OggMusicPlayerProvider().createPlayer(info);
		CountDownLatch finished = new CountDownLatch(1);
		List<Long> totals = new CopyOnWriteArrayList<Long>();
		player.open(info, new MusicPlayer.IStateCallback() {

			public void notifyFinished() {
				finished.countDown();
			}

			public void notifyProgress(long current, long total) {
				totals.add(total);
			}
		});
		player.setVolume(50);
		player.start();

		assertTrue(finished.await(10, TimeUnit.SECONDS));
		assertEquals(List.of(3000L), totals.stream().distinct().toList());
		// The stand-in takes the samples at the rate they play, so the file lags behind the line.
		for (int i = 0; i < 50 && pcm.length() < 3 * 22050 * 2; i++)
			Thread.sleep(100);
		assertEquals(3 * 22050 * 2, pcm.length(), 4096);
	}

	/** A resume that comes after the player saw the pause, but before it waits, is not lost. */
	@Test
	void resumeJustBeforeThePauseWaitPlaysOn() throws Exception {
		CountDownLatch finished = new CountDownLatch(1);
		OggThreadedPlayer player = new OggThreadedPlayer(OGG, 50);
		player.setPlayerListener(new OggThreadedPlayer.IPlayerListener() {

			public void notifyFinished() {
				finished.countDown();
			}

			public void notifyStarted() {
			}

			public void notifyProgress(long playedInMillis) {
			}
		});
		Field lock = OggThreadedPlayer.class.getDeclaredField("fPauseLock");
		lock.setAccessible(true);
		synchronized (lock.get(player)) {
			player.start();
			player.setPaused(true);
			// The player has seen the pause and waits for the lock it needs to wait on.
			while (player.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			player.setPaused(false);
		}
		assertTrue(finished.await(10, TimeUnit.SECONDS));
	}
}
