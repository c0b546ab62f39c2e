/*
 * Immutable holder for one parsed MusicBrainz release: MusicbrainzItem keeps the id and score, and
 * this class adds title, ASIN, artist id and artist name. It is created in
 * Musicbrainz.parseRelease, and a field is null when the response lacked its element.
 */
package com.dalnonor.player.internal.core.media.musicbrainz;

/**
 * Represents a Musicbrainz Album.
 */
public class MusicbrainzAlbum extends MusicbrainzItem
{
    private final String fTitle;
    private final String fArtistId;
    private final String fAsin;
    private final String fArtistName;

    MusicbrainzAlbum(String albumId, String title, int score, 
            String artistId, String artistName, String asin)
    {
        super(albumId, score);
        
        fTitle = title;
        fArtistId = artistId;
        fArtistName = artistName;
        fAsin = asin;
    }
    
    public String getASIN()
    {
        return fAsin;
    }
    
    public String getTitle()
    {
        return fTitle;
    }
    
    public String getArtistId()
    {
        return fArtistId;
    }

    public String getArtistName()
    {
        return fArtistName;
    }

}
