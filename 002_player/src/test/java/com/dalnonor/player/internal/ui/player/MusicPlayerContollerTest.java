package com.dalnonor.player.internal.ui.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.core.media.Library;
import com.dalnonor.player.internal.core.media.PlayList;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.core.network.MP3MediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The controller finds MP3MusicPlayerProvider through the plug-in's own plugin.xml, read into a
 * non-OSGi extension registry that Platform.getExtensionRegistry() then returns. Plays on the sound
 * card stand-in, like MP3PlayerTest, whose songs it uses.
 */
class MusicPlayerContollerTest {

	@BeforeAll
	static void registry() throws Exception {
		MP3PlayerTest.soundLine();
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		URL classes = MusicPlayerContoller.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null);
				InputStream in = loader.getResourceAsStream("plugin.xml")) {
			registry.addContribution(in, ContributorFactorySimple.createContributor(EvolutionPlayerUIPlugin.PLUGIN_ID),
					false, "plugin.xml", null, token);
		}
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	/** Records what the controller tells its listeners, and the last progress. */
	static class Events extends MusicPlayerContoller.MusicPlayerControllerListenerExt {
		final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		volatile long current, total;

		public void pinned(int mode) {
			queue.add("pinned " + mode);
		}

		public void volumeChanged(int volume) {
			queue.add("volume " + volume);
		}

		public void started() {
			queue.add("started");
		}

		public void stopped() {
			queue.add("stopped");
		}

		public void playing(LocalMediaInfo song) {
			queue.add("playing " + song.getSongName());
		}

		public void progress(long current, long total) {
			this.current = current;
			this.total = total;
		}

		public void setPaused(boolean flag) {
			queue.add("paused " + flag);
		}

		void expect(String... events) throws InterruptedException {
			for (String event : events)
				assertEquals(event, queue.poll(10, TimeUnit.SECONDS));
		}
	}

	private MusicPlayerContoller controller(Events events) {
		// an empty library: the play list has nothing to offer
		MusicPlayerContoller controller = new MusicPlayerContoller(
				new PlayList(new Client(0, UUID.randomUUID(), -1, null, 2048, new Library(false))));
		controller.addPlayListener(events);
		return controller;
	}

	@Test
	void playsGoesBackAndForthMovesOnAtTheEndAndStops() throws Exception {
		Events events = new Events();
		MusicPlayerContoller controller = controller(events);
		LocalMediaInfo kurz = new MP3MediaInfo(MP3PlayerTest.SHORT);
		LocalMediaInfo lang = new MP3MediaInfo(MP3PlayerTest.LONG);

		controller.start();
		events.expect("started", "stopped");

		controller.play(lang);
		events.expect("pinned 0", "started", "playing Lang");
		assertInstanceOf(MP3Player.class, controller.fPlayer);
		// no song before it: it starts again
		controller.previous();
		events.expect("playing Lang");

		controller.pushSong(kurz);
		controller.next();
		events.expect("playing Kurz");
		// less than 2 s played: back in the history, then forward again
		controller.previous();
		events.expect("playing Lang");
		controller.next();
		// Kurz plays to its end, and the play list has nothing more
		events.expect("playing Kurz", "stopped");
		assertNull(controller.getCurrent());

		controller.play(lang);
		events.expect("pinned 0", "started", "playing Lang");
		controller.stop();
		events.expect("stopped");
		assertNull(controller.getCurrent());
		// a stopped player does not report its end, so nothing moves on
		assertNull(events.queue.poll(700, TimeUnit.MILLISECONDS));
	}

	@Test
	void skipsASongThatNoPlayerPlays() throws Exception {
		Events events = new Events();
		MusicPlayerContoller controller = controller(events);
		// no registered provider handles this kind of song
		controller.pushSong(new LocalMediaInfo(MP3PlayerTest.LONG) {
			public String getSongName() { return "Other"; }
			public String getAlbumName() { return null; }
			public String getArtistName() { return null; }
			public int getTrackNumber() { return -1; }
			public String getMusicbrainzId(MusicbrainzIdType type) { return null; }
			public String getTag(String tag) { return null; }
		});
		controller.pushSong(new MP3MediaInfo(MP3PlayerTest.SHORT));

		controller.start();
		events.expect("started", "started", "playing Kurz", "stopped");
	}

	@Test
	void keepsTheVolumePausesAndSeeks() throws Exception {
		Events events = new Events();
		MusicPlayerContoller controller = controller(events);

		// the volume is kept for the players to come
		controller.setVolume(40);
		events.expect("volume 40");
		assertThrows(IllegalArgumentException.class, () -> controller.setVolume(101));
		controller.play(new MP3MediaInfo(MP3PlayerTest.LONG));
		events.expect("pinned 0", "started", "playing Lang");
		assertEquals(40, controller.getVolume());

		controller.pause();
		events.expect("paused true");
		assertTrue(controller.isPaused());
		Thread.sleep(200);
		long held = controller.getTimePlayed();
		Thread.sleep(300);
		assertEquals(held, controller.getTimePlayed());

		// seeking resumes
		controller.seek(90);
		events.expect("paused false");
		assertFalse(controller.isPaused());
		MP3PlayerTest.await(() -> events.current >= events.total * 9 / 10);

		// more than 2 s played: the song starts again
		controller.previous();
		events.expect("playing Lang");
		controller.stop();
		events.expect("stopped");
	}
}
