/*
 * Stand-in for the web hosts the program calls: musicbrainz.org (ws/1 XML web service), the
 * Jamendo hosts (see Jamendo), the Melrobex catalogue, preview and cover hosts, and the Melrobex
 * member download host (a sign-in, not rebuilt: it always answers 401), and the program's update
 * site on its own web host (www.tunebox.example/updates/). It is an HTTP proxy on
 * 127.0.0.1: the program reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>, so
 * requests come as "GET http://host/path" and are dispatched by host. A plain socket server, since
 * the program's MusicBrainz queries carry raw double quotes that com.sun.net.httpserver refuses.
 * Usage: WebServer [port [data folder]]; prints "PORT <port>" once listening.
 */
package stubs.web;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.web.Catalogue.Album;
import stubs.web.Catalogue.Artist;
import stubs.web.Catalogue.Track;

public final class WebServer {
    record Reply(int code, String type, byte[] body, String location) {
        static Reply text(String text) {
            return new Reply(200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply error(int code, String text) {
            return new Reply(code, "text/plain", text.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply redirect(String location) {
            return new Reply(302, "text/plain", new byte[0], location);
        }
    }

    private static final String PREVIEW = " (PREVIEW: buy it at www.melrobex.com)";

    private final Catalogue fCatalogue;
    private final Jamendo fJamendo;
    private final ServerSocket fSocket;
    private final ExecutorService fPool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "web stand-in");
        t.setDaemon(true);
        return t;
    });

    public WebServer(int port, File dataDir) throws IOException {
        fCatalogue = new Catalogue(dataDir);
        fJamendo = new Jamendo(fCatalogue);
        fSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> { // not a daemon: keeps the server up until stop()
            while (!fSocket.isClosed()) {
                try {
                    Socket s = fSocket.accept();
                    fPool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed
                }
            }
        }, "web stand-in accept").start();
    }

    public int getPort() {
        return fSocket.getLocalPort();
    }

    public void stop() throws IOException {
        fSocket.close();
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "data");
        WebServer server = new WebServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, data);
        System.out.println("PORT " + server.getPort());
        System.out.flush();
    }

    /** One request per connection: request line and headers, then the reply, then close. */
    private void serve(Socket socket) {
        try (socket; InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream()) {
            String[] request = line(in).split(" ");
            String host = null;
            for (String h = line(in); !h.isEmpty(); h = line(in))
                if (h.regionMatches(true, 0, "Host:", 0, 5))
                    host = h.substring(5).trim();
            String target = request.length > 1 ? request[1] : "/";
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', 7);
                host = target.substring(7, slash < 0 ? target.length() : slash);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            int q = target.indexOf('?');
            Map<String, String> params = new HashMap<>();
            if (q >= 0)
                for (String p : target.substring(q + 1).split("&"))
                    if (!p.isEmpty())
                        params.put(URLDecoder.decode(p.replaceFirst("=.*", ""), StandardCharsets.UTF_8),
                                URLDecoder.decode(p.contains("=") ? p.replaceFirst("^[^=]*=", "") : "", StandardCharsets.UTF_8));
            Reply reply;
            try {
                reply = dispatch(host, q < 0 ? target : target.substring(0, q), params);
            } catch (RuntimeException | IOException e) {
                reply = Reply.error(500, String.valueOf(e));
            }
            System.err.println(reply.code + " " + request[0] + " http://" + host + target);
            String head = "HTTP/1.1 " + reply.code + switch (reply.code) {
                case 200 -> " OK"; case 302 -> " Found"; case 401 -> " Unauthorized"; case 404 -> " Not Found";
                default -> " Error"; }
                    + "\r\nContent-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length
                    + (reply.location != null ? "\r\nLocation: " + reply.location : "")
                    + (reply.code == 401 ? "\r\nWWW-Authenticate: Basic realm=\"Melrobex members\"" : "")
                    + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(request[0]))
                out.write(reply.body);
        } catch (IOException e) {
            // client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder s = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r')
                s.append((char) c);
        return s.toString();
    }

    Reply dispatch(String host, String path, Map<String, String> params) throws IOException {
        if (path.startsWith("/jamendo/JamendoHash/")) // the verifier, at the address the code names
            return fJamendo.verify(path.substring("/jamendo/JamendoHash/".length()));
        switch (host) {
        case "musicbrainz.org":
            if (path.startsWith("/ws/1/"))
                return musicbrainz(path, params);
            break;
        case "api.jamendo.com":
            if (path.startsWith("/get2/"))
                return fJamendo.get2(path, params);
            break;
        case "img.jamendo.com":
            return path.equals("/data/dbdump_artistalbumtrack.xml.gz") ? fJamendo.dump() : fJamendo.cover(path);
        case "stream.jamendo.com":
            return fJamendo.stream(path);
        case "magnatunes.com":
            if (path.equals("/info/song_info_xml.zip"))
                return melrobexCatalogue();
            break;
        case "he3.melrobex.com":
            for (Track t : fCatalogue.tracks("melrobex"))
                if (path.equals(previewPath(t)))
                    return mp3(fCatalogue, t, true);
            for (Album a : fCatalogue.albums)
                if (path.equals(coverPath(a)))
                    return new Reply(200, "image/png", Files.readAllBytes(fCatalogue.cover(a).toPath()), null);
            break;
        case "download.melrobex.com":
            return Reply.error(401, "Melrobex member sign-in is not available here");
        case "www.tunebox.example":
            if (path.startsWith("/updates/"))
                return updateSite(path.substring("/updates/".length()));
            break;
        default:
        }
        return Reply.error(404, "not served: http://" + host + path);
    }

    // ---- MusicBrainz ws/1 ----------------------------------------------------------------------

    private Reply musicbrainz(String path, Map<String, String> params) {
        String[] p = path.split("/"); // "", "ws", "1", type, id
        String type = p.length > 3 ? p[3] : "", id = p.length > 4 ? p[4] : "";
        String inc = params.getOrDefault("inc", "");
        StringBuilder x = new StringBuilder();
        if (id.isEmpty()) { // search: artist by query=sortname:..., release by query=title AND artist:...
            String query = params.getOrDefault("query", "");
            int limit = Integer.parseInt(params.getOrDefault("limit", "25"));
            if (type.equals("artist")) {
                List<Map.Entry<Artist, Integer>> found = fCatalogue.artists.stream()
                        .map(a -> Map.entry(a, Catalogue.score(query.replaceFirst("^sortname:", ""), a.name(), a.sortName())))
                        .filter(e -> e.getValue() > 0).sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                        .limit(limit).toList();
                x.append("<artist-list count=\"").append(found.size()).append("\" offset=\"0\">");
                found.forEach(e -> artist(x, e.getKey(), e.getValue(), false));
                x.append("</artist-list>");
            } else if (type.equals("release")) {
                String title = null, artist = null;
                for (String term : query.split(" AND ")) {
                    term = term.replace("\"", "");
                    if (term.startsWith("artist:"))
                        artist = term.substring(7);
                    else
                        title = term;
                }
                String t = title, a = artist;
                List<Map.Entry<Album, Integer>> found = fCatalogue.albums.stream()
                        .map(al -> Map.entry(al, (t == null ? 100 : Catalogue.score(t, al.title()))
                                * (a == null ? 100 : Catalogue.score(a, al.artist().name(), al.artist().sortName())) / 100))
                        .filter(e -> e.getValue() > 0).sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                        .limit(limit).toList();
                x.append("<release-list count=\"").append(found.size()).append("\" offset=\"0\">");
                found.forEach(e -> release(x, e.getKey(), e.getValue(), true));
                x.append("</release-list>");
            } else {
                return Reply.error(400, "unsupported search " + type);
            }
        } else if (type.equals("artist")) {
            fCatalogue.artists.stream().filter(a -> id.equals(a.mbid())).findFirst()
                    .ifPresent(a -> artist(x, a, null, inc.contains("url-rels")));
        } else if (type.equals("release")) {
            fCatalogue.albums.stream().filter(a -> id.equals(a.mbid())).findFirst()
                    .ifPresent(a -> release(x, a, null, inc.contains("artist")));
        } else if (type.equals("track")) {
            fCatalogue.tracks.stream().filter(t -> id.equals(t.mbid())).findFirst().ifPresent(t -> {
                x.append("<track id=\"").append(t.mbid()).append("\"><title>").append(esc(t.title()))
                        .append("</title><duration>1000</duration>");
                if (inc.contains("artist"))
                    artist(x, t.album().artist(), null, false);
                if (inc.contains("releases"))
                    release(x.append("<release-list>"), t.album(), null, false).append("</release-list>");
                x.append("</track>");
            });
        }
        if (x.length() == 0)
            return Reply.error(404, "Not Found");
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><metadata xmlns=\"http://musicbrainz.org/ns/mmd-1.0#\""
                + " xmlns:ext=\"http://musicbrainz.org/ns/ext-1.0#\">" + x + "</metadata>";
        return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), null);
    }

    private static StringBuilder artist(StringBuilder x, Artist a, Integer score, boolean urls) {
        x.append("<artist id=\"").append(a.mbid()).append('"').append(score == null ? "" : " ext:score=\"" + score + '"')
                .append("><name>").append(esc(a.name())).append("</name><sort-name>").append(esc(a.sortName()))
                .append("</sort-name>");
        if (a.disambiguation() != null)
            x.append("<disambiguation>").append(esc(a.disambiguation())).append("</disambiguation>");
        if (urls && (a.wikipedia() != null || a.homepage() != null)) {
            x.append("<relation-list target-type=\"Url\">");
            if (a.wikipedia() != null)
                x.append("<relation type=\"Wikipedia\" target=\"").append(esc(a.wikipedia())).append("\"/>");
            if (a.homepage() != null)
                x.append("<relation type=\"OfficialHomepage\" target=\"").append(esc(a.homepage())).append("\"/>");
            x.append("</relation-list>");
        }
        return x.append("</artist>");
    }

    private StringBuilder release(StringBuilder x, Album a, Integer score, boolean withArtist) {
        x.append("<release id=\"").append(a.mbid()).append("\" type=\"Album Official\"")
                .append(score == null ? "" : " ext:score=\"" + score + '"').append("><title>").append(esc(a.title()))
                .append("</title><text-representation language=\"ENG\" script=\"Latn\"/>");
        if (withArtist)
            artist(x, a.artist(), null, false);
        return x.append("<track-list count=\"").append(fCatalogue.tracks(a).size()).append("\"/></release>");
    }

    // ---- Melrobex --------------------------------------------------------------------------------

    private static String previewPath(Track t) {
        return "/all/" + Catalogue.slug(t.album().artist().name()) + "-" + Catalogue.slug(t.album().title()) + "-"
                + String.format("%02d", t.number()) + "-" + Catalogue.slug(t.title()) + ".mp3";
    }

    private static String coverPath(Album a) {
        return "/music/" + Catalogue.slug(a.artist().name()) + "/" + Catalogue.slug(a.title()) + "/cover_200.png";
    }

    /** The catalogue zip: song_info.xml with one <Track> per Melrobex track. */
    private Reply melrobexCatalogue() throws IOException {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<AllSongs>\n");
        for (Track t : fCatalogue.tracks("melrobex")) {
            Album a = t.album();
            String[][] fields = { { "artist", a.artist().name() },
                    { "home", "http://www.melrobex.com/artists/" + Catalogue.slug(a.artist().name()) },
                    { "albumname", a.title() }, { "trackname", t.title() }, { "tracknum", "" + t.number() },
                    { "year", a.year() }, { "seconds", "1" }, { "url", "http://he3.melrobex.com" + previewPath(t) },
                    { "license", Catalogue.licenceUrl(a.licence()) }, { "albumsku", a.storeId() },
                    { "cover_small", "http://he3.melrobex.com" + coverPath(a) } };
            x.append("<Track>");
            for (String[] f : fields)
                x.append('<').append(f[0]).append('>').append(esc(f[1])).append("</").append(f[0]).append('>');
            x.append("</Track>\n");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("song_info.xml"));
            zip.write(x.append("</AllSongs>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, "application/zip", bytes.toByteArray(), null);
    }

    // ---- The program's update site ---------------------------------------------------------------

    /**
     * site.xml lists the features found in data/updates/features, one folder "id_version" each
     * with its feature.xml; features/id_version.jar is that folder's files zipped.
     */
    private Reply updateSite(String path) throws IOException {
        File[] folders = new File(fCatalogue.dataDir, "updates/features").listFiles(File::isDirectory);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<site>\n");
        for (File folder : folders == null ? new File[0] : folders) {
            String name = folder.getName();
            if (path.equals("features/" + name + ".jar")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    for (File file : folder.listFiles(File::isFile)) {
                        zip.putNextEntry(new ZipEntry(file.getName()));
                        zip.write(Files.readAllBytes(file.toPath()));
                    }
                }
                return new Reply(200, "application/java-archive", bytes.toByteArray(), null);
            }
            int version = name.lastIndexOf('_');
            x.append("<feature url=\"features/").append(esc(name)).append(".jar\" id=\"")
                    .append(esc(name.substring(0, version))).append("\" version=\"")
                    .append(esc(name.substring(version + 1))).append("\"/>\n");
        }
        if (!path.equals("site.xml"))
            return Reply.error(404, "not on the update site: " + path);
        return new Reply(200, "text/xml; charset=utf-8", x.append("</site>\n").toString().getBytes(StandardCharsets.UTF_8), null);
    }

    // ---- MP3 with an ID3v2.3 tag -------------------------------------------------------------------

    /**
     * The track's audio with an ID3v2.3 tag from the catalogue: title, artist, album, track number,
     * year, MusicBrainz ids; Melrobex previews mark the title and name the store in the comment.
     */
    static Reply mp3(Catalogue catalogue, Track t, boolean preview) throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "TIT2", text(t.title() + (preview ? PREVIEW : "")));
        frame(frames, "TPE1", text(t.album().artist().name()));
        frame(frames, "TALB", text(t.album().title()));
        frame(frames, "TRCK", text("" + t.number()));
        frame(frames, "TYER", text(t.album().year()));
        if (t.mbid() != null)
            frame(frames, "UFID", latin1("http://musicbrainz.org\0" + t.mbid()));
        if (t.album().artist().mbid() != null)
            frame(frames, "TXXX", text("MusicBrainz Artist Id\0" + t.album().artist().mbid()));
        if (preview)
            frame(frames, "COMM", text("eng\0Preview from Melrobex, buy it at www.melrobex.com"));
        int n = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127),
                (byte) (n >> 7 & 127), (byte) (n & 127) });
        frames.writeTo(out);
        out.writeBytes(Files.readAllBytes(catalogue.audio(t, "mp3").toPath()));
        return new Reply(200, "audio/mpeg", out.toByteArray(), null);
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] body) {
        int n = body.length;
        out.writeBytes(latin1(id));
        out.writeBytes(new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0 });
        out.writeBytes(body);
    }

    /** A text frame body: encoding 0 (ISO-8859-1), then the text. */
    private static byte[] text(String s) {
        return latin1("\0" + s);
    }

    private static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
