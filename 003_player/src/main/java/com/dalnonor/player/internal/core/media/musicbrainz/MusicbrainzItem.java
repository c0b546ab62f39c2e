package com.dalnonor.player.internal.core.media.musicbrainz;

/**
 * Base class for items retrieved via Musicbrainz web service.
 */
public class MusicbrainzItem
{
    /**
     * The score is 100 when the response carries no ext:score.
     */
    protected final String fId;
    protected final int fScore;    
    
    MusicbrainzItem (String id, int score)
    {
        fId = id;
        fScore = score;
    }

    public String getId()
    {
        return fId;
    }
    
    int getScore()
    {
        return fScore;
    }

}
