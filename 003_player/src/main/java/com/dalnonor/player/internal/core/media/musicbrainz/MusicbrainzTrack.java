package com.dalnonor.player.internal.core.media.musicbrainz;

/**
 * Represents a Musicbrainz Track.
 */
public class MusicbrainzTrack extends MusicbrainzItem
{
    private final String fTitle;
    private final String fAlbumId;
    private final String fArtistId;

    MusicbrainzTrack(String id, String title, String albumId, String artistId)
    {
        super(id, 100);

        fTitle = title;
        fAlbumId = albumId;
        fArtistId = artistId;
    }

    public String getTitle()
    {
        return fTitle;
    }

    public String getAlbumId()
    {
        return fAlbumId;
    }

    public String getArtistId()
    {
        return fArtistId;
    }
}
