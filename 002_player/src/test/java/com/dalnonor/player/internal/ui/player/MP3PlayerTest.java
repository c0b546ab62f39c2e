package com.dalnonor.player.internal.ui.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.core.network.MP3MediaInfo;
import com.dalnonor.player.ui.musicplayer.MusicPlayer;
import com.dalnonor.player.ui.musicplayer.MusicPlayerProvider;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Plays on the sound card stand-in (ALSA_CONFIG_PATH and PLAYER_PCM_FILE are set in pom.xml),
 * which appends the samples to pcm.raw at the rate they play. The songs under
 * src/test/resources/media are sines that lame resamples to 22050 Hz mono:
 * sox -n -r 44100 -c 1 -b 16 -t wav - synth 0.5 sine 440 vol 0.5 | lame --quiet -b 32
 * --id3v2-only --ta "Kurz Artist" --tl "Kurz" --tt "Kurz" --tn 1 - short.mp3
 * (long.mp3: synth 3 sine 660, "Lang Artist", "Lang", "Lang").
 */
class MP3PlayerTest {

	static final File SHORT = new File("src/test/resources/media/short.mp3");
	static final File LONG = new File("src/test/resources/media/long.mp3");
	/** 22050 Hz, 16 bit, mono */
	private static final double BYTES_PER_MS = 44.1;

	/** Skips the tests where no line of the sound card (or its stand-in) can be opened. */
	@BeforeAll
	static void soundLine() {
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
		AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		try (SourceDataLine line = AudioSystem.getSourceDataLine(format)) {
			line.open(format);
		} catch (Exception e) {
			assumeTrue(false, "no sound line: " + e);
		}
	}

	static class Recorder implements MusicPlayer.IStateCallback {
		final List<long[]> progress = new CopyOnWriteArrayList<long[]>();
		final AtomicInteger finished = new AtomicInteger();

		public void notifyFinished() {
			finished.incrementAndGet();
		}

		public void notifyProgress(long current, long total) {
			progress.add(new long[] { current, total });
		}

		long current() {
			return progress.isEmpty() ? -1 : progress.get(progress.size() - 1)[0];
		}
	}

	@Test
	void playsToTheEndOnceAtTheVolumeItIsGiven() throws Exception {
		MP3MediaInfo info = new MP3MediaInfo(SHORT);
		Recorder loud = new Recorder();
		Recorder quiet = new Recorder();
		byte[] full = play(info, 100, loud);
		byte[] tenth = play(info, 10, quiet);
		Thread.sleep(300);

		assertEquals(1, loud.finished.get());
		assertEquals(1, quiet.finished.get());
		long total = loud.progress.get(0)[1];
		assertEquals(0, loud.progress.get(0)[0]);
		assertEquals(550, total, 50); // 0.5 s and the encoder's padding
		// the whole song reaches the line, at either volume
		assertEquals(total * BYTES_PER_MS, full.length, 4096);
		assertEquals(full.length, tenth.length);
		// 10 % is -20 dB on the line's MASTER_GAIN
		assertEquals(0.1, (double) peak(tenth) / peak(full), 0.02);
	}

	@Test
	void pauseHoldsAndSeekSkipsToTheShareOfTheSong() throws Exception {
		MP3MediaInfo info = new MP3MediaInfo(LONG);
		Recorder recorder = new Recorder();
		long before = settled();
		MusicPlayer player = new MP3MusicPlayerProvider().createPlayer(info);
		player.open(info, recorder);
		player.start();
		await(() -> recorder.current() > 0);

		player.pause();
		Thread.sleep(200);
		int reports = recorder.progress.size();
		Thread.sleep(400);
		assertEquals(reports, recorder.progress.size());

		player.resume();
		player.seek(90);
		long total = recorder.progress.get(0)[1];
		await(() -> recorder.current() >= total * 9 / 10);
		await(() -> recorder.finished.get() > 0);
		Thread.sleep(300);
		assertEquals(1, recorder.finished.get());
		// the frames between the pause and 90 % never reach the line
		assertTrue(samples(before).length < 0.8 * total * BYTES_PER_MS);
	}

	/** Plays the song through the provider at the volume to its end; returns the samples played. */
	private static byte[] play(LocalMediaInfo info, int volume, Recorder recorder) throws Exception {
		MusicPlayerProvider provider = new MP3MusicPlayerProvider();
		assertTrue(provider.canHandle(info));
		long before = settled();
		MusicPlayer player = provider.createPlayer(info);
		player.setVolume(volume);
		player.open(info, recorder);
		player.start();
		await(() -> recorder.finished.get() > 0);
		return samples(before);
	}

	private static File pcm() {
		String name = System.getenv("PLAYER_PCM_FILE");
		assumeTrue(name != null, "PLAYER_PCM_FILE not set");
		return new File(name);
	}

	/**
	 * The length of pcm.raw once every player has closed its line: a close waits until the stand-in
	 * has taken all samples.
	 */
	private static long settled() throws InterruptedException {
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MP3 Player")));
		return pcm().length();
	}

	/** The samples appended to pcm.raw since before. */
	private static byte[] samples(long before) throws Exception {
		long length = settled();
		try (RandomAccessFile file = new RandomAccessFile(pcm(), "r")) {
			byte[] samples = new byte[(int) (length - before)];
			file.seek(before);
			file.readFully(samples);
			return samples;
		}
	}

	private static int peak(byte[] samples) {
		int peak = 0;
		for (int i = 0; i + 1 < samples.length; i += 2)
			peak = Math.max(peak, Math.abs((short) ((samples[i] & 0xff) | samples[i + 1] << 8)));
		return peak;
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}
}
