package com.dalnonor.player.internal.jamendo.core.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The catalogue dump is downloaded (through the HTTP proxy setting), parsed, stored and
 * read back in the format of the seed DB.
 */
class JamendoDBLoaderTest {

	@Test
	void downloadsParsesAndStoresCatalogue() throws Exception {
		String xml = "<JamendoData><Artists>"
			+ "<artist><id>5</id><name>Ann</name><Albums>"
			+ "<album><id>7</id><name>First</name><Tracks><track><id>70</id><name>Song</name></track></Tracks></album>"
			+ "<album><id>8</id><name>Empty</name><Tracks></Tracks></album>"
			+ "</Albums></artist>"
			+ "<artist><id>6</id><name>Bob</name><Albums></Albums></artist>"
			+ "</Artists></JamendoData>";
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().toString().equals("http://img.jamendo.com/data/dbdump_artistalbumtrack.xml.gz")
				? gz.toByteArray() : new byte[0];
			exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			JamendoDB db = (JamendoDB) new JamendoDBLoader().load(new NullProgressMonitor());
			File file = File.createTempFile("jamendoDB-", ".db");
			file.deleteOnExit();
			db.store(file);
			JamendoDB read = new JamendoDB();
			read.load(file);

			assertEquals(1, read.getArtists().length);
			JamendoArtist artist = read.getArtist("Ann");
			assertEquals(5, artist.getJamendoId());
			assertEquals(1, artist.getAlbums().length);
			assertEquals(7, artist.getAlbum("First").getJamendoId());
			assertNull(artist.getAlbum("Empty"));
		} finally {
			System.clearProperty("http.proxyHost");
			server.stop(0);
		}

		JamendoDB seed = new JamendoDB();
		seed.load(new File("../db/jamendoDB-0.db"));
		assertEquals(0, seed.getArtists().length);
	}
}
