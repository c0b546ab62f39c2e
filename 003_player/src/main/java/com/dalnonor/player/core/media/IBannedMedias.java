package com.dalnonor.player.core.media;

/**
 * A wrapper for the banned list that keeps control of media that will not be played
 */
public interface IBannedMedias {

	/**
	 * Check if this media is banned of not
	 */
	public boolean isBanned(MediaInfo mediaInfo);
}
