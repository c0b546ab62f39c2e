/*
 * Moves the shared music player controller to a fixed percentage of the current song when
 * triggered. The action's enabled state follows the controller: it is rechecked with canSeek when
 * a song starts playing and cleared when playback stops.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.player.PlayAdapter;
import com.dalnonor.player.ui.EvolutionPlayerUI;
import com.dalnonor.player.ui.musicplayer.IMusicPlayerController;

import org.eclipse.jface.action.Action;

/**
 * Seeks the music player to a fixed percentage of the current song.
 * 
 */
public class SeekAction extends Action {
	private final IMusicPlayerController fController;
	private final int fPercentage;
	
	public SeekAction(String label, int percentage) {
		super(label);
		fPercentage = percentage;
		fController = EvolutionPlayerUI.getMusicPlayerController();
		fController.addPlayListener(new PlayAdapter() {
			public void playing(LocalMediaInfo info) {
				setEnabled(fController.canSeek());
			}
			
			public void stopped() {
				setEnabled(false);
			}
		});
		// Sets the initial state from canSeek, since no play event may arrive before the menu is
		// shown.
		setEnabled(fController.canSeek());
	}

	public void run() {
        // Passes the stored percentage on unchanged, without any range check here.
        fController.seek(fPercentage);
	}

}
