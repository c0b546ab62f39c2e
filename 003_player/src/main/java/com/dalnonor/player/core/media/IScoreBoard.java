package com.dalnonor.player.core.media;

/**
 * Read-only view of scores; IWritableScoreBoard adds scoring, removal and listeners.
 */
public interface IScoreBoard {

    /**
     * Five fixed levels, 25 points apart from 0 to 100; no other point values exist.
     */
    public static enum Score {
        VERY_BAD(0),
        BAD(25),
        MEDIUM(50),
        GOOD(75),
        VERY_GOOD(100);

        private final int fPoints;

        private Score(int points) {
            fPoints = points;
        }

        /**
         * Get the score in a number of points between 0 and 100
         */
        public int getPoints() {
            return fPoints;
        }
    }

    /**
     * Return the score for a given MediaId.
     * 
     * @param id
     *            a MediaId
     */
    public Score getScore(MediaId id);

    /**
     * Returns all media Ids from this list.
     */
    public MediaId[] getMedias();

    /**
     * Returns all media Ids, best scored first.
     */
    public MediaId[] getAllMedias();

    /**
     * Returns the points of a media, -1 when it has no score.
     */
    public byte getPoints(MediaId id);

    public boolean contains(MediaId id);

    public int size();
}
