package com.dalnonor.player.core.media;

/**
 * TODO This class has a lot of overlap with {@link Album}
 */
public class Artist {

    /** Not-so-unique identifier for this artist */
    private final String fNormalizedArtist;

    /** The artist name as provided by the music provider */
    private final String fArtistName;
    
    /** Create a new {@link Artist} for the given song */
    public static Artist createFromMedia(MediaInfo song) {
        return new Artist(createArtistName(song));
    }

    public Artist(String artistName) {
        fArtistName = artistName;
        // Uses Album's normalization, so "The Who" and "who" are the same artist.
        fNormalizedArtist = Album.normalize(artistName);
    }

    /** Return the canonical name for this artist */
    public String getArtistName() {
        return fArtistName;
    }

    /**
     * Every song without an artist tag falls under the single name "Unknown Artist".
     */
    private static String createArtistName(MediaInfo song) {
        String artistName = song.getArtistName();
        if (artistName != null) {
            return artistName;
        }

        return "Unknown Artist";
    }

    /**
     * Hash and equality use only the normalized key, never the displayed name.
     */
    @Override
    public int hashCode() {
        return fNormalizedArtist.hashCode();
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
        Artist other = (Artist) obj;
        return fNormalizedArtist.equals(other.fNormalizedArtist);
    }
}
