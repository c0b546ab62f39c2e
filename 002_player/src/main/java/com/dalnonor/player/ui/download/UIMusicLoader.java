/*
 * Adds to MusicLoader an abstract accessor for an SWT Image, which each concrete subclass must
 * supply.
 */
package com.dalnonor.player.ui.download;

import com.dalnonor.player.core.media.loader.MusicLoader;

import org.eclipse.swt.graphics.Image;

public abstract class UIMusicLoader extends MusicLoader{

	public abstract Image getImage();
}
