/*
 * Check-style action that toggles pause on the plugin's shared music player controller. A listener
 * recomputes its enabled and checked state whenever playback starts, stops, moves to a new song or
 * changes its pause flag. Running it resumes if the controller reports paused and pauses
 * otherwise.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;

/**
 * Toggle pause.
 */
public class PauseAction extends Action {

	private final MusicPlayerContoller fContoller;

	public PauseAction() {
		super("P&ause", SWT.CHECK);
		setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/pause.gif"));
		fContoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
		fContoller.addPlayListener(new PlayAdapter() {
			@Override
			public void started() {
				update();
			}

			@Override
			public void stopped() {
				update();
			}

			@Override
			public void playing(LocalMediaInfo info) {
				update();
			}

			@Override
			public void setPaused(boolean paused) {
				update();
			}
		});

		// Initial sync, because the listener reacts only to later events.
		update();
	}

	@Override
	public void run() {
		if (fContoller.isPaused()) {
			fContoller.resume();
		} else {
			fContoller.pause();
		}
	}

	private void update() {
		// Enabled only while a song is current and the controller allows pausing; the check mark
		// mirrors the paused flag.
		setEnabled(fContoller.getCurrent() != null && fContoller.canPause());
		setChecked(fContoller.isPaused());
	}

}
