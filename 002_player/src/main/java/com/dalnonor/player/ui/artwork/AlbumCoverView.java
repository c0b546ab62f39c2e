/*
 * A song context view that shows album covers. Subclasses receive an artwork URL with an action, a
 * failure message, or corner decorations, and can use the bundled empty CD image in UNKNOWN_ALBUM.
 */
package com.dalnonor.player.ui.artwork;

import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public abstract class AlbumCoverView extends SongContextView {

    protected static final ImageDescriptor UNKNOWN_ALBUM = EvolutionPlayerUIPlugin.getImageDescriptor("icons/empty_cd.jpg");

    public abstract void setArtwork(URL url, Action action);
    public abstract void setFailureMessage(String message);

    public abstract void decorate(AlbumArtworkDecorator.Decoration[] decorations);

}
