/*
 * Immutable holder for one parsed MusicBrainz artist, created by Musicbrainz.parseArtist. Name,
 * disambiguation and sort name are null when the response lacked that element, and the score
 * defaults to 100.
 */
package com.dalnonor.player.internal.core.media.musicbrainz;

/**
 * Represents a Musicbrainz Artist.
 */
public class MusicbrainzArtist extends MusicbrainzItem
{
    private final String fName;
    private final String fDisambiguation;
    private final String fSortname;

    MusicbrainzArtist(String id, String name, int score,
            String disambiguation, String sortname)
    {
        super(id, score);
        
        fName = name;
        fDisambiguation = disambiguation;
        fSortname = sortname;        
    }
    
    public String getName()
    {
        return fName;
    }

    public String getDisambiguation()
    {
        return fDisambiguation;
    }

    public String getSortName()
    {
        return fSortname;
    }
}
