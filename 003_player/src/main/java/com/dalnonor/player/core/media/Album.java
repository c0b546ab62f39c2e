package com.dalnonor.player.core.media;

/**
 * A structured representation of an album
 */
public class Album {

    /** Not-so-unique identifier for this album */
    private final String fNormalizedAlbumName;

    /** The name of this album */
    private final String fAlbumName;

    /** Create a new {@link Album} for the given song */
    public static Album createFromMedia(MediaInfo song) {
        return new Album(createAlbumName(song));
    }

    public Album(String albumName) {
        fAlbumName = albumName;
        fNormalizedAlbumName = normalize(albumName);
    }

    /** Return the canonical name for this album */
    public String getAlbumName() {
        return fAlbumName;
    }

    /**
     * A song without an album tag is grouped per artist, e.g. artist "Foo" gives "Unknown Album -
     * Foo".
     */
    private static String createAlbumName(MediaInfo song) {
        String albumName = song.getAlbumName();
        if (albumName != null) {
            return albumName;
        }

        String artistName = song.getArtistName();
        if (artistName == null) {
            return "Unknown Album - Unknown Artist";
        } else {
            return "Unknown Album - " + artistName;
        }
    }

    /**
     * Normalizes the specified album name into a key that can
     * be used to compare different albums.
     */
    static String normalize(String albumName) {
        // Lowercases, then removes "the" wherever it occurs, even inside words, and drops
        // apostrophes, hyphens, slashes, backslashes and spaces. For example, "The Other Side"
        // becomes "orside". Different titles can therefore share a key. A null name throws
        // NullPointerException.
        return albumName.toLowerCase()
                .replaceAll("the", "")
                .replaceAll("'", "")
                .replace("-", "")
                .replaceAll("/", "")
                .replace("\\", "")
                .replaceAll(" ", "");
    }

    /**
     * Hash and equality use only the normalized key, so "The Beatles" and "beatles" are the same
     * album.
     */
    @Override
    public int hashCode() {
        return fNormalizedAlbumName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Album other = (Album) obj;
        return fNormalizedAlbumName.equals(other.fNormalizedAlbumName);
    }

}
