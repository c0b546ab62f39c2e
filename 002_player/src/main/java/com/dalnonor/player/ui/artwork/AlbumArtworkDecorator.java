/*
 * Defines overlays on a song's artwork: decorate inspects a media item and passes each Decoration
 * to the target's callback, and is given a progress monitor. A Decoration names its corner, its
 * image, an action, and the menus that offer that action.
 */
package com.dalnonor.player.ui.artwork;

import com.dalnonor.player.core.media.MediaInfo;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Image;

public abstract class AlbumArtworkDecorator {

    public enum Position {
        TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT
    }

    public abstract static class Decoration {

        public abstract Position getPosition();

        public abstract Image getImage();

        public abstract Action getAction();

        public abstract ActionPosition[] getActionPositions();

    }

    public interface IDecorationTarget {

        public void decorate(Decoration decoration);

    }

    public abstract void decorate(MediaInfo media, IDecorationTarget target, IProgressMonitor monitor);

}
