package com.dalnonor.player.internal.core;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.core.media.Library;
import com.dalnonor.player.internal.core.network.Client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Plain-classpath set-up: the core's own plugin.xml (and one test client initializer) is read into
 * a non-OSGi extension registry that Platform.getExtensionRegistry() then returns, so the media
 * info provider, client initializer and music provider registries work without a running
 * platform. Test MP3 files lie under src/test/resources/media, made with:
 * sox -n -r 16000 -c 1 -b 16 -t wav - synth 0.5 sine 440 | lame --quiet -b 8 --id3v2-only
 * --id3v2-utf16 --ta "Motörhead-like Ü" --tl "Überalbum" --tt "Erste" --tn 1 - m1.mp3
 * (m2: 660 Hz, "Zweite", --tn 2; sub/b1: 880 Hz, --id3v2-only --ta "Beta Band" --tl "Blue"
 * --tt "Song B" --tn 3/12 --tc "nice" --tv "TXXX=MOOD=calm"; v1: 330 Hz, --id3v1-only
 * --ta "Vee One" --tl "Old" --tt "Plain").
 */
public final class CoreTestSupport {

	/** What the UI plug-in's initializer does, without its preferences. */
	public static final class TestClientInitializer extends ClientInitializer {
		public Library createLibrary() {
			return new Library(false);
		}

		public Client createClient(Library library) {
			return new Client(0, UUID.randomUUID(), -1, null, 2048, library);
		}
	}

	private static boolean fgStarted;

	public static synchronized void startRegistry() throws Exception {
		if (fgStarted) return;
		Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		try (InputStream in = CorePlugin.class.getResourceAsStream("/plugin.xml")) {
			registry.addContribution(in, ContributorFactorySimple.createContributor(CorePlugin.PLUGIN_ID), false,
					"plugin.xml", null, token);
		}
		String tests = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><?eclipse version=\"3.4\"?><plugin>"
				+ "<extension point=\"com.dalnonor.player.internal.core.clientInitializer\">"
				+ "<clientInitializer class=\"" + TestClientInitializer.class.getName() + "\"/></extension></plugin>";
		registry.addContribution(new ByteArrayInputStream(tests.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor(CorePlugin.PLUGIN_ID + ".tests"), false, "tests", null, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		fgStarted = true;
	}

	/** Copies a test media (path under /media) into folder, which is created if needed. */
	public static File copy(File folder, String name) throws Exception {
		File target = new File(folder, new File(name).getName());
		folder.mkdirs();
		try (InputStream in = CoreTestSupport.class.getResourceAsStream("/media/" + name)) {
			Files.copy(in, target.toPath());
		}
		return target;
	}

	/** Waits for the library's indexer jobs. */
	public static void join(Library library) throws InterruptedException {
		Job.getJobManager().join(library, null);
	}

	public static LocalMediaInfo song(LocalMediaInfo[] medias, String songName) {
		for (LocalMediaInfo media : medias) {
			if (songName.equals(media.getSongName())) return media;
		}
		throw new AssertionError("no song " + songName);
	}
}
