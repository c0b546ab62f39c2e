/*
 * Common base for Jamendo search matches. It keeps the label, the Jamendo id and the originating
 * provider. It gives every match the same Jamendo icon and a Jamendo music loader. Subclasses add
 * how the media for their album or artist are found.
 */
package com.dalnonor.player.internal.jamendo.search;

import com.dalnonor.player.core.media.loader.MusicLoader;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.internal.jamendo.JamendoPlugin;
import com.dalnonor.player.internal.jamendo.transfer.JamendoMusicLoader;
import com.dalnonor.player.ui.download.UISearchMatch;

import org.eclipse.swt.graphics.Image;

public abstract class JamendoSearchMatch extends UISearchMatch {

	/**
	 * Created once when the class loads and shared by all match instances, whatever their type.
	 */
	private static final Image JAMENDO_ICON = JamendoPlugin.getImageDescriptor("icons/jamendo_icon.png").createImage(); //$NON-NLS-1$
	private final String fLabel;
	private final String fJamendoId;
	private final SearchProvider fProvider;

	/**
	 * The id is kept as a string; subclasses turn numeric ids into strings before passing them in.
	 */
	public JamendoSearchMatch(String label, String jamendoId, SearchProvider provider) {
		fLabel = label;
		fJamendoId = jamendoId;
		fProvider = provider;
	}

	@Override
	public String getLabel() {
		return fLabel;
	}

	@Override
	public SearchProvider getSearchProvider() {
		return fProvider;
	}

	@Override
	public MusicLoader getMusicLoader() {
		// Each call returns a new loader, so callers never share loader state through a match.
		return new JamendoMusicLoader();
	}

	@Override
	public Image getImage() {
		return JAMENDO_ICON;
	}
	
	public String getJamendoId() {
		return fJamendoId;
	}
}
