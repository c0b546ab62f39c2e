/*
 * Sets fields on a single MediaInfo object through chained calls. One factory parses a local file
 * through the registered providers, the other starts a RemoteMediaInfo. Each setter checks the
 * object's runtime type, changes it in place and returns this. A type with no matching setter
 * raises IOException. build hands back that same object, not a copy.
 */
package com.dalnonor.player.core.media;

import com.dalnonor.player.internal.core.network.RemoteMediaInfo;
import com.dalnonor.player.internal.core.network.WritableMediaInfo;

import java.io.File;
import java.io.IOException;

/**
 * Builds a {@link MediaInfo} instance for local or online files.
 * 
 */
public class MediaInfoBuilder<E extends MediaInfo> {

    /**
     * Create a builder for a {@link MediaInfo} instance. Returns null if this
     * File can not be read as a media object.
     * 
     * @return Returns a builder or null; only null if the provided file can not be read.
     * If it is null, it can not be read.
     */
    public static MediaInfoBuilder<LocalMediaInfo> createLocalBuilder(File file) {
        // The result is null when no provider can handle the file, or when the first provider that
        // can handle it returns null from parse.
        LocalMediaInfo mediaInfo = MediaInfo.create(file);
        if (mediaInfo == null) {
            return null;
        }
        return new MediaInfoBuilder<LocalMediaInfo>(mediaInfo);
    }

    public static MediaInfoBuilder<MediaInfo> createBuilder() {
        // The type parameter is plain MediaInfo, so build() on this builder returns MediaInfo.
        return new MediaInfoBuilder<MediaInfo>(new RemoteMediaInfo(null));
    }

    private final E fMediaInfo;

    private MediaInfoBuilder(E mediaInfo) {
        fMediaInfo = mediaInfo;
    }

    /**
     * Setter calls made after build still change the object it returned. The body itself throws
     * nothing.
     */
    public E build() throws IOException {
        return fMediaInfo;
    }

    public MediaInfoBuilder<E> setSongName(String songName) throws IOException {
        // WritableMediaInfo is tested first. A local media that is not writable falls through to
        // the exception.
        if (fMediaInfo instanceof WritableMediaInfo) {
            ((WritableMediaInfo) fMediaInfo).setSongName(songName);
        } else if (fMediaInfo instanceof RemoteMediaInfo) {
            ((RemoteMediaInfo) fMediaInfo).setSongName(songName);
        } else {
            // Nothing is changed when this throws, but values set by earlier chained calls stay
            // set.
            throw new IOException("Can not change this kind of media");
        }
        return this;
    }

    public MediaInfoBuilder<E> setAlbumName(String albumName) throws IOException {
        if (fMediaInfo instanceof WritableMediaInfo) {
            ((WritableMediaInfo) fMediaInfo).setAlbumName(albumName);
        } else if (fMediaInfo instanceof RemoteMediaInfo) {
            ((RemoteMediaInfo) fMediaInfo).setAlbumName(albumName);
        } else {
            throw new IOException("Can not change this kind of media");
        }
        return this;
    }

    public MediaInfoBuilder<E> setArtistName(String artistName) throws IOException {
        if (fMediaInfo instanceof WritableMediaInfo) {
            ((WritableMediaInfo) fMediaInfo).setArtistName(artistName);
        } else if (fMediaInfo instanceof RemoteMediaInfo) {
            ((RemoteMediaInfo) fMediaInfo).setArtistName(artistName);
        } else {
            throw new IOException("Can not change this kind of media");
        }
        return this;
    }

    /**
     * The value is passed on without a range check; MediaInfo documents 0 as "no track number".
     */
    public MediaInfoBuilder<E> setTrackNumber(int trackNumber) throws IOException {
        if (fMediaInfo instanceof WritableMediaInfo) {
            ((WritableMediaInfo) fMediaInfo).setTrackNumber(trackNumber);
        } else if (fMediaInfo instanceof RemoteMediaInfo) {
            ((RemoteMediaInfo) fMediaInfo).setTrackNumber(trackNumber);
        } else {
            throw new IOException("Can not change this kind of media");
        }

        return this;
    }

    public MediaInfoBuilder<E> setMusicbrainzId(String musicbrainzId, MediaInfo.MusicbrainzIdType type)
            throws IOException {
        // The type tells the target whether the id refers to the track or to the artist.
        if (fMediaInfo instanceof WritableMediaInfo) {
            ((WritableMediaInfo) fMediaInfo).setMusicbrainzId(musicbrainzId, type);
        } else if (fMediaInfo instanceof RemoteMediaInfo) {
            ((RemoteMediaInfo) fMediaInfo).setMusicbrainzId(musicbrainzId, type);
        } else {
            throw new IOException("Can not change this kind of media");
        }

        return this;
    }

    /**
     * Add some tag to this media
     */
    public MediaInfoBuilder<E> setTag(String tag, String value) throws IOException {
        // Unlike the other setters, there is no RemoteMediaInfo branch, so any media that is not a
        // WritableMediaInfo is rejected here.
        if (fMediaInfo instanceof WritableMediaInfo) {
            ((WritableMediaInfo) fMediaInfo).setTag(tag, value);
        } else {
            throw new IOException("Can not change this kind of media");
        }
        return this;
    }
}
