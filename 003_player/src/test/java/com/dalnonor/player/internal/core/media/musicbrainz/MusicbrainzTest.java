package com.dalnonor.player.internal.core.media.musicbrainz;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The artist lookup behind Artist > Show in Wikipedia / official page / Musicbrainz, as
 * SearchArtistInfoPageAction runs it: a tiny HTTP proxy on 127.0.0.1 answers for musicbrainz.org.
 */
class MusicbrainzTest {

	private static final String WS = "http://musicbrainz.org/ws/1/artist/";
	private static final String XML = "<?xml version=\"1.0\"?><metadata xmlns:ext=\"http://musicbrainz.org/ns/ext-1.0#\">";
	private static final Map<String, String> ANSWERS = Map.of(
			WS + "?type=xml&query=sortname:Ada+Lumen", XML + "<artist-list><artist id=\"a1\" ext:score=\"100\">"
					+ "<name>Ada Lumen</name></artist></artist-list></metadata>",
			WS + "?type=xml&query=sortname:Nobody+Known", XML + "<artist-list/></metadata>",
			WS + "a1?type=xml&inc=url-rels", XML + "<artist id=\"a1\"><name>Ada Lumen</name><relation-list target-type=\"Url\">"
					+ "<relation type=\"Wikipedia\" target=\"http://en.wikipedia.org/wiki/Ada_Lumen\"/>"
					+ "<relation type=\"OfficialHomepage\" target=\"http://adalumen.example/\"/></relation-list></artist></metadata>");

	private static Element fetch(MusicbrainzRunnable request) throws Exception {
		request.run(new NullProgressMonitor());
		return request.getRootElement();
	}

	/** The page URLs of urlType for the artist of that name, as the action looks them up. */
	private static List<String> pages(String artistName, String urlType) throws Exception {
		Element found = fetch(Musicbrainz.searchArtist(artistName));
		List<String> urls = new ArrayList<>();
		for (MusicbrainzArtist artist : Musicbrainz.parseArtistList(found.getElementsByTagName("artist-list").item(0))) {
			if (artistName.equalsIgnoreCase(artist.getName())) {
				for (URL url : Musicbrainz.parseURLList(fetch(Musicbrainz.getArtistInfo(artist.getId())), urlType)) {
					urls.add(url.toString());
				}
			}
		}
		return urls;
	}

	@Test
	void knownArtistGivesItsPagesAndUnknownNone() throws Exception {
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			String answer = ANSWERS.get(exchange.getRequestURI().toString());
			byte[] body = (answer == null ? "not served" : answer).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		proxy.start();
		Properties saved = (Properties) System.getProperties().clone();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
		try {
			assertEquals(List.of("http://en.wikipedia.org/wiki/Ada_Lumen"), pages("Ada Lumen", "Wikipedia"));
			assertEquals(List.of("http://adalumen.example/"), pages("Ada Lumen", "OfficialHomepage"));
			assertEquals(List.of(), pages("Nobody Known", "Wikipedia"));
		} finally {
			System.setProperties(saved);
			proxy.stop(0);
		}
	}
}
