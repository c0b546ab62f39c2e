/*
 * An action that asks the music player controller to skip to the next track. It is enabled only
 * while the controller has a current track, and a play listener registered in the constructor
 * rechecks this whenever playback starts, stops or begins a new track.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;

import org.eclipse.jface.action.Action;

public class NextAction extends Action {

    private final MusicPlayerContoller fContoller;

    public NextAction() {
        super("&Next", EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/next.gif"));
        fContoller = EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
        fContoller.addPlayListener(new PlayAdapter() {

            public void started() {
                NextAction.this.update();
            }

            public void stopped() {
                NextAction.this.update();
            }

            public void playing(LocalMediaInfo info) {
                NextAction.this.update();
            }
        });
        // This first update sets the state before any play event arrives.
        update();
    }

    public void run() {
        fContoller.next();
    }

    private void update() {
        setEnabled(fContoller.getCurrent() != null);
    }
}
