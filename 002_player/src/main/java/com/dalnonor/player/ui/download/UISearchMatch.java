/*
 * Adds to SearchMatch an abstract accessor for an SWT Image, which each concrete subclass must
 * supply.
 */
package com.dalnonor.player.ui.download;

import com.dalnonor.player.core.media.search.SearchMatch;

import org.eclipse.swt.graphics.Image;

public abstract class UISearchMatch extends SearchMatch{

	public abstract Image getImage();
}
