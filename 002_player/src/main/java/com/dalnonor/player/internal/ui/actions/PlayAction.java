/*
 * Starts playback through the shared controller. The action is enabled only while nothing plays: a
 * listener disables it when playback starts and re-enables it when playback stops.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;

import org.eclipse.jface.action.Action;

/**
 * Start playback.
 */
public class PlayAction extends Action {

	private final MusicPlayerContoller fContoller;

	public PlayAction() {
		super("&Play", EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/play.gif"));
		fContoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
		fContoller.addPlayListener(new PlayAdapter() {
			@Override
			public void started() {
				update(false);
			}

			@Override
			public void stopped() {
				update(true);
			}
		});
		// Initial state: enabled exactly when the controller has no current song.
		update(fContoller.getCurrent() == null);
	}

	@Override
	public void run() {
		fContoller.start();
	}

	private void update(boolean enabled) {
		setEnabled(enabled);
	}

}
