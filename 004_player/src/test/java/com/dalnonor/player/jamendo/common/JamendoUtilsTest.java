package com.dalnonor.player.jamendo.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Album songs and discography are read from the get2 JSON API (reached through the HTTP
 * proxy setting), and the verifier hash ignores the ID3v2 tag written after a download.
 */
class JamendoUtilsTest {

	@Test
	void readsAlbumTracksAndArtistAlbums() throws Exception {
		Map<String, String> answers = Map.of(
			"/get2/id+name/track/json/?album_id=7&order=numalbum_asc", "[{\"id\":71,\"name\":\"One\"},{\"id\":72,\"name\":\"Two\"}]",
			"/get2/id/track/json/?album_id=7&order=numalbum_asc", "[71,72]",
			"/get2/id+name/album/json/?artist_id=5", "[]");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			String answer = uri.startsWith("http://api.jamendo.com/") ? answers.get(uri.substring(22)) : null;
			byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			JamendoUtils.SongInfo[] songs = JamendoUtils.getAlbumTrackInfos("7");
			assertEquals("71", songs[0].id);
			assertEquals("Two", songs[1].name);
			assertArrayEquals(new String[] { "71", "72" }, JamendoUtils.getAlbumTracks("7"));
			assertNull(JamendoUtils.getArtistAlbumInfos("5"));
		} finally {
			System.clearProperty("http.proxyHost");
			server.stop(0);
		}
	}

	@Test
	void readsAnAccentThatSpansTwoReads() throws Exception {
		// The two bytes of the é are the 1024th and 1025th of the answer.
		String answer = "[\"" + "a".repeat(1021) + "é\"]";
		JamendoReader reader = new JamendoReader(new URL("http://api.jamendo.com/get2/name/artist/json/"));
		reader.readStream(new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8)));
		assertEquals(answer, reader.getText());
	}

	@Test
	void hashSkipsId3v2Tag() throws Exception {
		byte[] audio = { (byte) 0xff, (byte) 0xfb, 1, 2, 3 };
		byte[] tagged = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 2, 'x', 'y', (byte) 0xff, (byte) 0xfb, 1, 2, 3 };
		assertEquals(JamendoUtils.getHash(new ByteArrayInputStream(audio)), JamendoUtils.getHash(new ByteArrayInputStream(tagged)));
	}
}
