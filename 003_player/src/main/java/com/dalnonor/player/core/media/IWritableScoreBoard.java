package com.dalnonor.player.core.media;

/**
 * Writable score board; changes are reported through IScoreListener.scored.
 */
public interface IWritableScoreBoard extends IScoreBoard {

    /**
     * Score this media
     * 
     * @param media a Media
     * @param score
     */
    public void score(MediaId media, Score score);

    /**
     * Removes the score from the score board for this media
     * 
     * @param media a Media id.
     */
    public void remove(MediaId media);

    /**
     * Removes every score without notifying the listeners.
     */
    public void clear();
    
    /**
     * Listener for global media changes. Implementors: be sure not to create
     * O(2) problems. Notifications should be non-blocking and complete fast.
     */
    public interface IScoreListener {

        /**
         * Called when a song has been scored
         */
        public void scored(MediaId media, Score score);

    }

    /**
     * Listeners are called through scored() and must return quickly, as IScoreListener requires.
     */
    public void addScoreListener(IScoreListener listener);

    /**
     * Unregisters a listener that was passed to addScoreListener.
     */
    public void removeScoreListener(IScoreListener listener);

}
