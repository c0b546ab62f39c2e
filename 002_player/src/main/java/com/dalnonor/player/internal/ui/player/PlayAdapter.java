/*
 * Gives every controller listener callback, pin changes included, an empty body so subclasses
 * override only the events they need.
 */
package com.dalnonor.player.internal.ui.player;

import com.dalnonor.player.core.media.LocalMediaInfo;

public class PlayAdapter extends MusicPlayerContoller.MusicPlayerControllerListenerExt {

	public void pinned(int pinMode) {
		
	}
	
	public void playing(LocalMediaInfo song) {
		
	}
	
	public void started() {
		
	}
	
	public void stopped() {
		
	}

	public void progress(long currentTimeMS, long totalTimeMs) {
		
	}

	public void setPaused(boolean paused) {
		
	}

}
