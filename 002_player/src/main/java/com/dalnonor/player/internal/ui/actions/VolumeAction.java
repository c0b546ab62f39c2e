package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.player.PlayAdapter;
import com.dalnonor.player.ui.EvolutionPlayerUI;
import com.dalnonor.player.ui.musicplayer.IMusicPlayerController;

import org.eclipse.jface.action.Action;

/**
 * Sets the music player to a fixed volume, given as a percentage.
 */
public class VolumeAction extends Action {
	private final IMusicPlayerController fController;
	private final int fPercentage;

	public VolumeAction(String label, int percentage) {
		super(label);
		fPercentage = percentage;
		fController = EvolutionPlayerUI.getMusicPlayerController();
		// Like seeking, the volume can only be changed while a player that supports it is playing.
		fController.addPlayListener(new PlayAdapter() {
			public void playing(LocalMediaInfo info) {
				setEnabled(fController.canChangeVolume());
			}

			public void stopped() {
				setEnabled(false);
			}
		});
		setEnabled(fController.canChangeVolume());
	}

	public void run() {
		fController.setVolume(fPercentage);
	}

}
