/*
 * Stops playback through the plugin's shared music player controller and is enabled only while
 * something plays. A play listener enables the action on start and disables it on stop. The
 * constructor sets the starting state from whether the controller already has a current song.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;

import org.eclipse.jface.action.Action;

public class StopAction extends Action {

	private final MusicPlayerContoller fContoller;

	public StopAction() {
		super("&Stop", EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/stop.gif")); //$NON-NLS-1$

		this.fContoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
		this.fContoller.addPlayListener(new PlayAdapter() {
			@Override
			public void started() {
				update(true);
			}

			@Override
			public void stopped() {
				update(false);
			}
		});

		update(this.fContoller.getCurrent() != null);
	}

	@Override
	public void run() {
		this.fContoller.stop();
	}

	private void update(boolean enabled) {
		setEnabled(enabled);
	}

}
