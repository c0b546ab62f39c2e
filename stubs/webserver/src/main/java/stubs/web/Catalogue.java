/*
 * Stand-in for the catalogues behind the web services the program calls (MusicBrainz, the Jamendo
 * and Melrobex stores): a few artists, albums and tracks read from data/catalogue.txt, with the
 * short audio files and covers in data/. WebServer computes every answer from it.
 */
package stubs.web;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class Catalogue {
    record Artist(String key, String name, String sortName, String disambiguation, String mbid,
            String jamendoId, String wikipedia, String homepage) {}

    record Album(String key, Artist artist, String title, String mbid, String store, String storeId,
            String licence, String year) {}

    record Track(Album album, int number, String title, String mbid, String id) {}

    final List<Artist> artists = new ArrayList<>();
    final List<Album> albums = new ArrayList<>();
    final List<Track> tracks = new ArrayList<>();
    final File dataDir;

    Catalogue(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (String line : Files.readAllLines(new File(dataDir, "catalogue.txt").toPath())) {
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++)
                f[i] = "-".equals(f[i]) ? null : f[i];
            switch (f[0]) {
            case "artist" -> artists.add(new Artist(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8]));
            case "album" -> albums.add(new Album(f[1], artists.stream().filter(a -> a.key.equals(f[2])).findFirst()
                    .orElseThrow(), f[3], f[4], f[5], f[6], f[7], f[8]));
            case "track" -> tracks.add(new Track(albums.stream().filter(a -> a.key.equals(f[1])).findFirst()
                    .orElseThrow(), Integer.parseInt(f[2]), f[3], f[4], f[5]));
            default -> { } // comments
            }
        }
    }

    List<Album> albums(Artist artist, String store) {
        return albums.stream().filter(a -> a.artist == artist && a.store.equals(store)).toList();
    }

    List<Track> tracks(Album album) {
        return tracks.stream().filter(t -> t.album == album).toList();
    }

    List<Track> tracks(String store) {
        return tracks.stream().filter(t -> t.album.store.equals(store)).toList();
    }

    File audio(Track track, String extension) {
        return new File(dataDir, "audio/" + track.id + "." + extension);
    }

    File cover(Album album) {
        return new File(dataDir, "covers/" + album.key + (album.store.equals("melrobex") ? ".png" : ".jpg"));
    }

    static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
    }

    static String licenceUrl(String code) {
        return "http://creativecommons.org/licenses/" + code + "/3.0/";
    }

    /** "by-nc-sa" gives "Creative Commons Attribution-Noncommercial-Share Alike 3.0". */
    static String licenceName(String code) {
        return "Creative Commons " + code.replace("by", "Attribution").replace("nc", "Noncommercial")
                .replace("sa", "Share Alike").replace("nd", "No Derivative Works") + " 3.0";
    }

    /**
     * Search score 0..100: the share of query words found in the best-matching name, against the
     * longer of the two word lists ("Ada Lumen" and "Lumen, Ada" both score 100 for "ada lumen").
     */
    static int score(String query, String... names) {
        List<String> q = words(query);
        int best = 0;
        for (String name : names) {
            if (name == null || q.isEmpty())
                continue;
            List<String> n = words(name);
            long found = q.stream().filter(n::contains).count();
            best = Math.max(best, (int) (100 * found / Math.max(q.size(), n.size())));
        }
        return best;
    }

    private static List<String> words(String s) {
        return Arrays.stream(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty())
                .toList();
    }
}
