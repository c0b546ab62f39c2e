/*
 * Controls playback of LocalMediaInfo items and reports events to registered listeners through the
 * started, stopped, playing, progress and setPaused callbacks. The capability queries canPause,
 * canSeek and canChangeVolume sit beside the operations they describe.
 */
package com.dalnonor.player.ui.musicplayer;

import com.dalnonor.player.core.media.LocalMediaInfo;

public interface IMusicPlayerController{

	/**
	 * Only volumeChanged has an empty default body, so a subclass has to implement just the five
	 * abstract callbacks.
	 */
	public abstract class MusicPlayerControllerListener{
	
		public void volumeChanged(int volume){}//(absolute) percantage
	
		public abstract void started();
		public abstract void stopped();
	
		public abstract void playing(LocalMediaInfo details);
		
		/**
		 * Both values are reported together, so a listener can work out progress as current
		 * divided by total.
		 */
		public abstract void progress(long current, long total);
		public abstract void setPaused(boolean flag);
	}
	
	public void start();
	
	public void stop();
	
	public boolean isPaused();
	
	public boolean canPause();
	
	public void pause();
	public void resume();
	
	public void next();
	public void previous();
	
	public LocalMediaInfo getCurrent();
	
	public void play(LocalMediaInfo media);
	
	public void pushSong(LocalMediaInfo media);
	
	public long getTimePlayed();
	
	public void addPlayListener(MusicPlayerControllerListener listener);
	public void removePlayListener(MusicPlayerControllerListener listener);

	//seekers
	public boolean canSeek();
	
	/**
	 * The position is a percentage of the track, not a time.
	 */
	public void seek(int percentage);
	
	//Values
	public boolean canChangeVolume();
	
	public void setVolume(int percentage);
	public int getVolume();
}
