package com.melrobex.internal.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnonor.player.core.media.EncriptedMedia;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.melrobex.internal.core.db.MelrobexDB;
import com.melrobex.internal.core.db.MelrobexDBParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A catalogue parsed from song_info.xml is stored and read back as the DB, and a
 * Melrobex preview from it is shared as the pointer that the receiving provider accepts.
 */
class MelrobexSharingTest {

	static final String SONG_INFO = "<AllSongs><Track><artist>Anna Vale</artist><albumname>Low Tide</albumname>"
			+ "<trackname>Harbour Light</trackname><url>http://he3.melrobex.com/all/01-harbour.mp3</url>"
			+ "<license>http://creativecommons.org/licenses/by-nc-sa/1.0/</license><home>http://melrobex.com/artists/anna_vale</home>"
			+ "<cover_small>http://he3.melrobex.com/covers/low_tide.jpg</cover_small><albumsku>lowtide</albumsku></Track></AllSongs>";

	static MelrobexDB installCatalogue(Path dir) throws Exception {
		MelrobexDB parsed = (MelrobexDB) new MelrobexDBParser()
				.parse(new ByteArrayInputStream(SONG_INFO.getBytes(StandardCharsets.UTF_8)));
		long time = System.currentTimeMillis();
		parsed.setTime(time);
		final File file = dir.resolve("melrobexDB-" + time + ".db").toFile();
		parsed.store(file);
		MelrobexDB.fgFileProvider = new MelrobexDB.FileProvider() {
			@Override
			public File[] getFiles() {
				return new File[] { file };
			}
		};
		return MelrobexCore.getMelrobexDBAccessor().getUnsynchronized();
	}

	@Test
	void previewIsSharedAsStorePointer(@TempDir Path dir) throws Exception {
		MelrobexDB db = installCatalogue(dir);
		assertEquals("lowtide", db.getArtist("Anna Vale").getAlbum("Low Tide").getAlbumSku());

		LocalMediaInfo preview = new LocalMediaInfo(new File(dir.toFile(), "01-harbour.mp3")) {
			public String getSongName() { return "Harbour Light (PREVIEW: buy it at www.melrobex.com)"; }
			public String getAlbumName() { return "Low Tide (PREVIEW: buy it at www.melrobex.com)"; }
			public String getArtistName() { return "Anna Vale"; }
			public int getTrackNumber() { return 1; }
			public String getMusicbrainzId(MusicbrainzIdType type) { return null; }
			public String getTag(String tag) { return null; }
		};
		MelrobexMusicProvider provider = new MelrobexMusicProvider();
		assertTrue(provider.canEncrypt(preview));

		EncriptedMedia pointer = provider.encrypt(preview);
		try (InputStream in = pointer.createInputStream()) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(pointer.getLength(), xml.getBytes(StandardCharsets.UTF_8).length);
			assertTrue(xml.contains("<url>http://he3.melrobex.com/all/01-harbour.mp3</url>"));
			assertTrue(xml.contains("<song>Harbour Light</song>"));
		}
		assertTrue(provider.canDecrypt(pointer));
		assertFalse(provider.canDecrypt(new EncriptedMedia() {
			public InputStream createInputStream() { return new ByteArrayInputStream("<other/>".getBytes()); }
			public int getLength() { return 8; }
		}));
	}

	@Test
	void catalogueKeepsTheTextAroundAnEntity() throws Exception {
		MelrobexDB db = (MelrobexDB) new MelrobexDBParser().parse(new ByteArrayInputStream(
				SONG_INFO.replace("Anna Vale", "Salt &amp; Pepper").getBytes(StandardCharsets.UTF_8)));
		assertEquals("Salt & Pepper", db.getArtists()[0].getArtistName());
	}

	/** The member download signs in at its host; another host that asks gets no credentials. */
	@Test
	void memberSignInAnswersOnlyTheDownloadHost(@TempDir Path dir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean signedIn = exchange.getRequestHeaders().containsKey("Authorization");
			if (!signedIn) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"members\"");
			}
			exchange.sendResponseHeaders(signedIn ? 200 : 401, -1);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			MelrobexDB db = installCatalogue(dir);
			// A cancelled monitor: the download sets up its sign-in and connects nowhere.
			NullProgressMonitor cancelled = new NullProgressMonitor();
			cancelled.setCanceled(true);
			MagnatunesUtil.createDownload(db.getArtist("Anna Vale").getAlbum("Low Tide").getTracks()[0], dir.toFile(),
					"member", "secret").download(cancelled);

			assertEquals(200, ((HttpURLConnection) new URL("http://download.melrobex.com/all/01-harbour_nospeech.mp3")
					.openConnection()).getResponseCode());
			assertEquals(401, ((HttpURLConnection) new URL("http://he3.melrobex.com/covers/low_tide.jpg")
					.openConnection()).getResponseCode());
		} finally {
			Authenticator.setDefault(null);
			System.clearProperty("http.proxyHost");
			server.stop(0);
		}
	}
}
