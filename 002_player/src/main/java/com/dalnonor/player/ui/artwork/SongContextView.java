/*
 * Base for panels that show information about the playing song. An implementation gets the artwork
 * cache through initialize, builds its widgets in createContent, is switched on and off with
 * activate and deactivate, receives songs through setCurrentSong, and supplies toolbar actions.
 */
package com.dalnonor.player.ui.artwork;

import com.dalnonor.player.core.media.MediaInfo;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class SongContextView {

    public interface IInitializationData {

        public IAlbumArtworkCache getAlbumArtworkCache();

    }

    public abstract void initialize(IInitializationData data);

    public abstract Control createContent(Composite parent);

    public abstract void activate();

    public abstract void setCurrentSong(MediaInfo song);

    public abstract void deactivate();

    public abstract Action[] getToolBarActions();

}
