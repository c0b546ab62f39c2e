package com.dalnonor.player.core.media;

import com.dalnonor.player.internal.core.media.MediaInfoProviderRegistry;

import java.io.File;

/**
 * Represents a media object consisting of Artist, Album and Song.
 */
public abstract class MediaInfo {
    
    /**
     * Selects which id getMusicbrainzId returns.
     */
    public enum MusicbrainzIdType {

        /**
         * Id of a single track.
         */
        TRACK, 

        /**
         * Id of the artist.
         */
        ARTIST;

    }
    
    private MediaId fId;

    /**
     * Both methods ask providers in registry order; create uses only the first provider that
     * claims the file.
     */
    public static boolean canCreate(File file) {
        for (MediaInfoProvider provider : MediaInfoProviderRegistry.getDefault().getProviders()) {
            if (provider.canHandle(file)) {
                return true;
            }
        }
        return false;
    }

    public static LocalMediaInfo create(File file) {
        for (MediaInfoProvider provider : MediaInfoProviderRegistry.getDefault().getProviders()) {
            if (provider.canHandle(file)) {
                // parse may return null, so create can return null even when canCreate returned
                // true.
                return provider.parse(file);
            }
        }

        // No registered provider handles this file.
        return null;
    }

    /** Return the unique id for this song */
    public MediaId getId() {
        // The key matches LocalMediaInfo's, but preview suffixes are not stripped, and there is no
        // file fallback.
        if (fId == null) {
            String artist = getArtistName();
            if (artist == null) {
                artist = "";
            }

            String album = getAlbumName();
            if (album == null) {
                album = "";
            }

            String song = getSongName();
            if (song == null) {
                song = "";
            }

            String id = artist + album + song;
            id = id.trim();

            // When all tags are empty or whitespace, this returns null and caches nothing.
            // hashCode and equals then fall back to the identity of the object.
            if (id.length() == 0) {
                return null;
            }

            fId = new MediaId(getStringHash(id.toLowerCase()));
        }
        return fId;
    }

    /**
     * The name of the song as provided by the file itself, if applicable.
     */
    public abstract String getSongName();

    /**
     * The name of the album as provided by the file itself, if applicable.
     */
    public abstract String getAlbumName();

    /**
     * The name of the artist as provided by the file itself, if applicable.
     */
    public abstract String getArtistName();

    /**
     * The number of the track as provided by the file itself, if applicable.
     *
     * @return Returns the track number for this media; or <code>0</code> if
     *         no track number is set.
     */
    public abstract int getTrackNumber();

    /**
     * Returns Musicbrainz Id of this track or artist, or <code>null</code>
     * if it is not set.
     */
    public abstract String getMusicbrainzId(MusicbrainzIdType type);

    /**
     * Get any tag that does not fit in the canonical framework
     */
    public abstract String getTag(String tag);

    /**
     * Get the comment tag
     */
    public String getComment() {
        return null;
    }

    /**
     * Default implementation prints artists, album, song
     */
    @Override
    public String toString() {
        // Null and empty parts are both replaced by placeholders.
        String artist = getArtistName();
        if (artist == null || artist.length() == 0) {
            artist = "Unknown Artist";
        }

        String album = getAlbumName();
        if (album == null || album.length() == 0) {
            album = "Unknown Album";
        }
        
        String song = getSongName();
        if (song == null || song.length() == 0) {
            song = "Unknown Song";
        }

        return artist + " - " + album + " (" + song + ")";
    }

    /*
     * djb2 string hash.
     */
    private int getStringHash(String original) {
        int hash = 5381;
        int len = original.length();
        for (int i = 0; i < len; i++) {
            char c = original.charAt(i);
            hash = ((hash << 5) + hash) + c;
        }
        return hash;
    }

    /**
     * Consistent with equals: both depend only on getId(), or on identity while it is null.
     */
    @Override
    public int hashCode() {
        final MediaId id = getId();
        return id == null ? super.hashCode() : id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match is required, so media of different subclasses are never equal, even
        // with identical tags.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MediaInfo other = (MediaInfo) obj;
        final MediaId id = getId();
        return id != null && id.equals(other.getId());
    }

}
