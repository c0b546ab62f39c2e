/*
 * Action that moves the shared music player controller back to the previous song. It is enabled
 * only while the controller reports a current song, and it checks this again whenever playback
 * starts, stops or changes track.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;

import org.eclipse.jface.action.Action;

public class PreviousAction extends Action {
	
	private final MusicPlayerContoller fContoller;
	
	public PreviousAction() {
		super("Pr&evious", EvolutionPlayerUIPlugin
				.getImageDescriptor("icons/full/enabledActions/previous.gif"));
		this.fContoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
		this.fContoller.addPlayListener(new PlayAdapter() {
			
			@Override
			public void started() {
				PreviousAction.this.update();
			}
			
			@Override
			public void stopped() {
				PreviousAction.this.update();
			}
			
			@Override
			public void playing(final LocalMediaInfo info) {
				PreviousAction.this.update();
			}
		});
		// Sets the initial enabled state, because the listener reacts only to later playback
		// events.
		update();
	}
	
	@Override
	public void run() {
		this.fContoller.previous();
	}
	
	private void update() {
		setEnabled(this.fContoller.getCurrent() != null);
	}
	
}
