/*
 * One result of a SearchProvider search: a label, the provider that found it, the media it
 * resolves to (fetched under a progress monitor) and the MusicLoader for those media.
 */
package com.dalnonor.player.core.media.search;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.loader.MusicLoader;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class SearchMatch {
	public abstract String getLabel();
	public abstract SearchProvider getSearchProvider();
	public abstract DownloadableMedia[] getMedias(IProgressMonitor monitor);
	public abstract MusicLoader getMusicLoader();
}
