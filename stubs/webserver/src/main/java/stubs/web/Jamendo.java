/*
 * Stand-in for the Jamendo web services (api.jamendo.com get2 API, img.jamendo.com catalogue dump
 * and covers, stream.jamendo.com track streams, the JamendoHash verifier), computed from the
 * Jamendo albums of the Catalogue.
 */
package stubs.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

import stubs.web.Catalogue.Album;
import stubs.web.Catalogue.Artist;
import stubs.web.Catalogue.Track;
import stubs.web.WebServer.Reply;

final class Jamendo {
    /** get2 parameters that are not filters. */
    private static final Set<String> OPTIONS = Set.of("n", "pn", "order", "imagesize", "streamencoding");

    private final Catalogue fCatalogue;
    /** Per get2 unit (artist, album, track, license): rows of own fields, the related units' fields
     * prefixed "unit_", and lists of related ids (e.g. an artist's "album_id"). */
    private final Map<String, List<Map<String, Object>>> fUnits = new LinkedHashMap<>();

    Jamendo(Catalogue catalogue) {
        fCatalogue = catalogue;
        List<Map<String, Object>> artists = new ArrayList<>(), albums = new ArrayList<>(), tracks = new ArrayList<>(),
                licences = new ArrayList<>();
        for (Track t : catalogue.tracks("jamendo")) {
            Map<String, Object> row = own(t);
            prefixed(row, "album", own(t.album()));
            prefixed(row, "artist", own(t.album().artist()));
            prefixed(row, "license", licence(t.album().licence()));
            tracks.add(row);
        }
        for (Album a : catalogue.albums) {
            if (!a.store().equals("jamendo"))
                continue;
            Map<String, Object> row = own(a);
            prefixed(row, "artist", own(a.artist()));
            prefixed(row, "license", licence(a.licence()));
            albums.add(row);
            if (licences.stream().noneMatch(l -> l.get("url").equals(licence(a.licence()).get("url"))))
                licences.add(licence(a.licence()));
        }
        for (Artist a : catalogue.artists)
            if (a.jamendoId() != null)
                artists.add(own(a));
        for (List<Map<String, Object>> unit : List.of(artists, licences))
            for (Map<String, Object> row : unit) {
                String key = unit == artists ? "artist_id" : "license_id";
                row.put("album_id", ids(albums, key, row.get("id")));
                row.put("track_id", ids(tracks, key, row.get("id")));
            }
        for (Map<String, Object> row : albums)
            row.put("track_id", ids(tracks, "album_id", row.get("id")));
        fUnits.put("artist", artists);
        fUnits.put("album", albums);
        fUnits.put("track", tracks);
        fUnits.put("license", licences);
    }

    private static Map<String, Object> own(Artist a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Long.valueOf(a.jamendoId()));
        m.put("name", a.name());
        m.put("idstr", Catalogue.slug(a.name()));
        m.put("url", "http://www.jamendo.com/artist/" + Catalogue.slug(a.name()));
        m.put("mbgid", a.mbid());
        return m;
    }

    private static Map<String, Object> own(Album a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Long.valueOf(a.storeId()));
        m.put("name", a.title());
        m.put("url", "http://www.jamendo.com/album/" + a.storeId());
        m.put("image", "http://img.jamendo.com/albums/" + a.storeId() + "/covers/1.{imagesize}.jpg");
        m.put("releasedate", a.year() + "-01-01");
        m.put("mbgid", a.mbid());
        return m;
    }

    private static Map<String, Object> own(Track t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", Long.valueOf(t.id()));
        m.put("name", t.title());
        m.put("numalbum", t.number());
        m.put("duration", 1);
        m.put("url", "http://www.jamendo.com/track/" + t.id());
        m.put("stream", "http://stream.jamendo.com/stream/" + t.id() + "/{streamencoding}/");
        m.put("license", Catalogue.licenceUrl(t.album().licence()));
        m.put("mbgid", t.mbid());
        return m;
    }

    private static Map<String, Object> licence(String code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", (long) List.of("by", "by-sa", "by-nd", "by-nc", "by-nc-sa", "by-nc-nd").indexOf(code) + 1);
        m.put("name", Catalogue.licenceName(code));
        m.put("url", Catalogue.licenceUrl(code));
        m.put("class", "cc_standard");
        return m;
    }

    private static void prefixed(Map<String, Object> row, String unit, Map<String, Object> fields) {
        fields.forEach((k, v) -> row.put(unit + "_" + k, v));
    }

    private static List<String> ids(List<Map<String, Object>> rows, String key, Object id) {
        return rows.stream().filter(r -> r.get(key).equals(id)).map(r -> r.get("id").toString()).toList();
    }

    /** /get2/fields/unit/format/[joins]/?params: joins are implied, every parameter but OPTIONS filters. */
    Reply get2(String path, Map<String, String> params) {
        String[] p = path.split("/"); // "", "get2", fields, unit, format
        List<Map<String, Object>> rows = p.length < 5 ? null : fUnits.get(p[3]);
        if (rows == null)
            return Reply.error(404, "unknown get2 unit: " + path);
        String[] fields = p[2].split("[+ ]");
        List<Map<String, Object>> result = new ArrayList<>(rows.stream().filter(r -> params.entrySet().stream()
                .allMatch(e -> OPTIONS.contains(e.getKey()) || matches(r.get(e.getKey()), e.getValue()))).toList());
        String order = params.get("order");
        if (order != null) {
            String field = order.replaceAll("_(asc|desc)$", "");
            Comparator<Map<String, Object>> c = Comparator.comparing(r -> r.get(field) instanceof Number n
                    ? String.format("%020d", n.longValue()) : String.valueOf(r.get(field)));
            result.sort(order.endsWith("_desc") ? c.reversed() : c);
        }
        String n = params.getOrDefault("n", "all");
        if (!n.equals("all") && result.size() > Integer.parseInt(n))
            result = result.subList(0, Integer.parseInt(n));
        StringBuilder out = new StringBuilder();
        switch (p[4]) {
        case "redirect":
            return result.isEmpty() || value(result.get(0), fields[0], params) == null ? Reply.error(404, "not found")
                    : Reply.redirect(value(result.get(0), fields[0], params).toString());
        case "plain":
            for (Map<String, Object> r : result) {
                for (String f : fields)
                    out.append(f == fields[0] ? "" : "\t").append(value(r, f, params) == null ? "" : value(r, f, params));
                out.append('\n');
            }
            return Reply.text(out.toString());
        case "json":
            for (Map<String, Object> r : result) {
                out.append(out.length() == 0 ? "[" : ",");
                if (fields.length == 1) { // a single field gives a plain list of values
                    json(out, value(r, fields[0], params));
                    continue;
                }
                out.append('{');
                int count = 0;
                for (String f : fields)
                    if (value(r, f, params) != null) {
                        json(out.append(count++ == 0 ? "\"" : ",\"").append(f).append("\":"), value(r, f, params));
                    }
                out.append('}');
            }
            return new Reply(200, "application/json", out.append(out.length() == 0 ? "[]" : "]").toString()
                    .getBytes(StandardCharsets.UTF_8), null);
        default:
            return Reply.error(400, "unsupported get2 format: " + p[4]);
        }
    }

    private static boolean matches(Object value, String wanted) {
        if (value instanceof List<?> list)
            return list.contains(wanted);
        return value != null && value.toString().equalsIgnoreCase(wanted);
    }

    private static Object value(Map<String, Object> row, String field, Map<String, String> params) {
        Object v = row.get(field);
        if (v instanceof String s)
            return s.replace("{imagesize}", params.getOrDefault("imagesize", "100"))
                    .replace("{streamencoding}", params.getOrDefault("streamencoding", "mp31"));
        return v instanceof List ? null : v;
    }

    private static void json(StringBuilder out, Object v) {
        if (v instanceof Number)
            out.append(v);
        else
            out.append('"').append(v.toString().replace("\\", "\\\\").replace("\"", "\\\""))
                    .append('"');
    }

    /** The catalogue dump: artists with their albums and tracks, gzipped XML. */
    Reply dump() throws IOException {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<JamendoData><Artists>");
        for (Map<String, Object> artist : fUnits.get("artist")) {
            fields(x.append("<artist>"), artist).append("<Albums>");
            for (Map<String, Object> album : fUnits.get("album")) {
                if (!album.get("artist_id").equals(artist.get("id")))
                    continue;
                fields(x.append("<album>"), album).append("<Tracks>");
                for (Map<String, Object> track : fUnits.get("track"))
                    if (track.get("album_id").equals(album.get("id")))
                        fields(x.append("<track>"), track).append("</track>");
                x.append("</Tracks></album>\n");
            }
            x.append("</Albums></artist>\n");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(x.append("</Artists></JamendoData>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        return new Reply(200, "application/x-gzip", bytes.toByteArray(), null);
    }

    /** The row's own fields (not the prefixed ones of related units) as elements. */
    private static StringBuilder fields(StringBuilder x, Map<String, Object> row) {
        row.forEach((k, v) -> {
            Object value = value(row, k, Map.of("imagesize", "400"));
            if (value != null && !k.matches("(artist|album|license)_.*"))
                x.append('<').append(k).append('>').append(WebServer.esc(value.toString())).append("</").append(k).append('>');
        });
        return x;
    }

    /** img.jamendo.com/albums/<id>/covers/1.<size>.jpg */
    Reply cover(String path) throws IOException {
        for (Album a : fCatalogue.albums)
            if (a.store().equals("jamendo") && path.startsWith("/albums/" + a.storeId() + "/covers/"))
                return new Reply(200, "image/jpeg", Files.readAllBytes(fCatalogue.cover(a).toPath()), null);
        return Reply.error(404, "no cover " + path);
    }

    /** stream.jamendo.com/stream/<track id>/<encoding>/: MP3 with an ID3v2 tag, or Ogg where there is one. */
    Reply stream(String path) throws IOException {
        String[] p = path.split("/");
        for (Track t : fCatalogue.tracks("jamendo"))
            if (p.length > 3 && p[2].equals(t.id()))
                return p[3].startsWith("ogg") ? (fCatalogue.audio(t, "ogg").exists() ? new Reply(200,
                        "audio/ogg", Files.readAllBytes(fCatalogue.audio(t, "ogg").toPath()), null)
                        : Reply.error(404, "no Ogg stream")) : WebServer.mp3(fCatalogue, t, false);
        return Reply.error(404, "no track " + path);
    }

    /**
     * The verifier: /jamendo/JamendoHash/<id> gives the hash the player computes over a
     * downloaded file, the CRC32 of its audio data (the MP3 stream without its ID3v2 tag).
     */
    Reply verify(String id) throws IOException {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><songs><song id=\"")
                .append(WebServer.esc(id)).append("\">");
        Track track = fCatalogue.tracks("jamendo").stream().filter(t -> t.id().equals(id)).findFirst().orElse(null);
        if (track == null) {
            x.append("<hash value=\"UNKNOWN\" reason=\"NOT_FOUND\"/>");
        } else {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(fCatalogue.audio(track, "mp3").toPath()));
            x.append("<hash value=\"").append((int) crc.getValue()).append("\"/>");
        }
        return new Reply(200, "text/xml", x.append("</song></songs>").toString().getBytes(StandardCharsets.UTF_8), null);
    }
}
