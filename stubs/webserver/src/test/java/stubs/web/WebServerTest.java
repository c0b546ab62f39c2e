/*
 * Tests of the web-service stand-in (WebServer): the program's own clients (core's Musicbrainz,
 * the Jamendo get2 client, catalogue loaders and verifier, the Melrobex catalogue loader and
 * member download) run against it through the JVM proxy settings, as the program does.
 */
package stubs.web;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalnonor.player.core.media.MediaInfo.MusicbrainzIdType;
import com.dalnonor.player.internal.core.media.musicbrainz.Musicbrainz;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzAlbum;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzArtist;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzRunnable;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzTrack;
import com.dalnonor.player.internal.core.network.MP3MediaInfo;
import com.dalnonor.player.internal.jamendo.core.JamendoMusicProvider;
import com.dalnonor.player.internal.jamendo.core.search.JamendoDB;
import com.dalnonor.player.internal.jamendo.core.search.JamendoDBLoader;
import com.dalnonor.player.jamendo.common.JamendoUtils;
import com.dalnonor.player.jamendo.common.TrackInfo;
import com.melrobex.internal.core.MagnatunesUtil;
import com.melrobex.internal.core.db.MelrobexDB;
import com.melrobex.internal.core.db.MelrobexDBLoader;
import com.melrobex.internal.core.db.MelrobexSongInfo;

class WebServerTest {
    private static final Logger TAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    private static WebServer server;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws IOException {
        TAGGER_LOG.setLevel(Level.WARNING);
        server = new WebServer(0, new File(System.getProperty("stubs.data", "data")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
    }

    @AfterAll
    static void stop() throws IOException {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static org.w3c.dom.Element fetch(MusicbrainzRunnable request) throws Exception {
        request.run(new NullProgressMonitor());
        return request.getRootElement();
    }

    private File download(String url, String name) throws IOException {
        File file = dir.resolve(name).toFile();
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    void musicbrainzFindsArtistAndItsWikipediaPage() throws Exception {
        MusicbrainzArtist[] artists = Musicbrainz.parseArtistList(fetch(Musicbrainz.searchArtist("Ada Lumen")).getFirstChild());
        assertEquals("Ada Lumen", artists[0].getName());
        URL[] urls = Musicbrainz.parseURLList(fetch(Musicbrainz.getArtistInfo(artists[0].getId())), "Wikipedia");
        assertEquals("http://en.wikipedia.org/wiki/Ada_Lumen", urls[0].toString());
        assertEquals(0, Musicbrainz.parseURLList(fetch(Musicbrainz.getArtistInfo(artists[0].getId())), "Discogs").length);
        // an artist the catalogue lacks: empty list
        assertEquals(0, Musicbrainz.parseArtistList(fetch(Musicbrainz.searchArtist("Nobody Known")).getFirstChild()).length);
    }

    @Test
    void musicbrainzFindsReleaseAndTrack() throws Exception {
        MusicbrainzAlbum[] albums = Musicbrainz.parseAlbumList(
                fetch(Musicbrainz.getAlbumInfo("Small Rooms", "The Quiet Hours", null, true, 5)).getFirstChild());
        assertEquals(1, albums.length);
        assertEquals("The Quiet Hours", albums[0].getArtistName());
        MusicbrainzTrack track = Musicbrainz.parseTrack(
                fetch(Musicbrainz.getTrackInfo("9bb2cf2d-c96d-49a6-bdee-e64a96e50fab")).getFirstChild());
        assertEquals(albums[0].getId(), track.getAlbumId());
        assertEquals("Small Rooms", Musicbrainz.parseRelease(fetch(Musicbrainz.getAlbumInfo(track.getAlbumId())).getFirstChild()).getTitle());
    }

    @Test
    void jamendoCatalogueDumpAndApi() throws Exception {
        JamendoDB db = (JamendoDB) new JamendoDBLoader().load(new NullProgressMonitor());
        assertEquals(2, db.getArtists().length);
        assertEquals(7102L, db.getArtist("Ada Lumen").getAlbum("Paper Boats").getJamendoId());
        assertEquals("Ada Lumen", JamendoUtils.getArtistInfo("7102").name);
        assertArrayEquals(new String[] { "First Frost", "Aurora Street", "Polar Night" },
                Arrays.stream(JamendoUtils.getAlbumTrackInfos("7101")).map(s -> s.name).toArray());
        TrackInfo info = JamendoUtils.getInfo("250012");
        assertEquals(2, info.trackNumber);
        assertEquals("4ab765b2-ffb4-4c2c-8a51-0f901f0048e9", info.musicbrainzArtist);
        assertNull(JamendoUtils.getAlbumInfo("999"));
    }

    @Test
    void jamendoStreamIsTaggedAndPassesTheVerifier() throws Exception {
        File file = download("http://api.jamendo.com/get2/stream/track/redirect/?id=250002&streamencoding=mp31", "a.mp3");
        assertEquals("Aurora Street", new MP3MediaInfo(file).getSongName());
        new MP3MediaInfo(file).setTag("Jamendo Track ID", "250002"); // as the downloader does
        MP3MediaInfo song = new MP3MediaInfo(file);
        assertEquals("4ab765b2-ffb4-4c2c-8a51-0f901f0048e9", song.getMusicbrainzId(MusicbrainzIdType.ARTIST));
        assertTrue(new JamendoMusicProvider().verify(song, new NullProgressMonitor()));
        // the same audio claimed for another track fails
        new MP3MediaInfo(file).setTag("Jamendo Track ID", "250001");
        assertFalse(new JamendoMusicProvider().verify(new MP3MediaInfo(file), new NullProgressMonitor()));
    }

    @Test
    void melrobexCataloguePreviewAndRefusedMemberDownload() throws Exception {
        MelrobexDB db = (MelrobexDB) new MelrobexDBLoader().load(new NullProgressMonitor());
        MelrobexSongInfo song = db.getArtist("Marlow Tide").getAlbum("Harbour Songs").getSong("Gull Song");
        MP3MediaInfo preview = new MP3MediaInfo(download(song.getDownloadUrl(), "p.mp3"));
        assertEquals("Gull Song (PREVIEW: buy it at www.melrobex.com)", preview.getSongName());
        assertTrue(preview.getComment().toLowerCase().contains("melrobex"));
        try {
            assertThrows(IOException.class, () -> MagnatunesUtil.createDownload(song, song.getDownloadUrl(),
                    dir.toFile(), "member", "secret").download(new NullProgressMonitor()));
        } finally {
            Authenticator.setDefault(null);
        }
    }
}
