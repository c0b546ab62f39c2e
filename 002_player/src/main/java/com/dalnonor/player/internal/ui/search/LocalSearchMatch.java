/*
 * Base class for search matches that point at items already in the local library. It stores the
 * label and the creating provider. By default every match shows one shared icon, offers no
 * downloadable media and has no music loader. Subclasses add the album, artist or media they refer
 * to.
 */
package com.dalnonor.player.internal.ui.search;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.loader.MusicLoader;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.ui.download.UISearchMatch;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/**
 * A search match for local search medias.
 */
public abstract class LocalSearchMatch extends UISearchMatch {

	/**
	 * The icon is created once when the class loads and then shared by every instance and subclass
	 * that does not override getImage.
	 */
	private static final Image ICON = EvolutionPlayerUIPlugin.getImageDescriptor("/icons/full/objects/local-media.png").createImage();
	private final SearchProvider fProvider;
	private final String fLabel;

	/**
	 * @param label
	 *            the label to show for this search match
	 * @param searchProvider
	 *            the provider that created this match.
	 */
	public LocalSearchMatch(String label, SearchProvider searchProvider) {
		fLabel = label;
		fProvider = searchProvider;
	}

	@Override
	public Image getImage() {
		return ICON;
	}

	@Override
	public String getLabel() {
		return fLabel;
	}

	@Override
	public DownloadableMedia[] getMedias(IProgressMonitor monitor) {
		// Returns a new empty array, not null, so callers can loop over the result without a null
		// check.
		return new DownloadableMedia[0];
	}

	@Override
	public MusicLoader getMusicLoader() {
		return null;
	}

	public SearchProvider getSearchProvider() {
		return fProvider;
	}

}
