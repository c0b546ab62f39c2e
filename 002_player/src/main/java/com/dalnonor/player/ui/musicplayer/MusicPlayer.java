/*
 * Base for a playback backend: open loads a LocalMediaInfo and receives the callback used to
 * report progress and finishing, and start, stop, pause and resume drive playback.
 */
package com.dalnonor.player.ui.musicplayer;

import com.dalnonor.player.core.media.LocalMediaInfo;

import java.io.IOException;

public abstract class MusicPlayer {

	public abstract void open(LocalMediaInfo media, IStateCallback finishedCallback) throws IOException;

	public abstract void start();

	public abstract void stop();
	
	public abstract boolean canPause();
	public abstract void pause();
	public abstract void resume();

	
	/**
	 * Seeking and volume report unsupported by default, and their setters do nothing unless a
	 * subclass overrides them.
	 */
	public boolean canSeek(){
		return false;
	}

	
	public void seek(int percentage){
		//override
	}
	
	public boolean canChangeVolume(){
		return false;
	}
	
	public void setVolume(int volume){
		//override
	}
	
	//Callback
	public static abstract interface IStateCallback{
		
		public void notifyFinished();
		
		public void notifyProgress(long current, long total);
	}
}
