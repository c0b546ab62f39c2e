/*
 * Downloads every song by the selected artist by giving the shared download flow a discography
 * search.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.search.IMediaSearchPattern;
import com.dalnonor.player.core.media.search.ISearchPattern;
import com.dalnonor.player.core.media.search.SearchType;

import org.eclipse.ui.IWorkbenchWindow;

public class DownloadDiscographyAction extends DownloadSongsAction {

	public DownloadDiscographyAction(IWorkbenchWindow window) {
		super(window);
		setText("Download Discography...");
		setToolTipText("Download all songs from current Artist");
	}

	/**
	 * Captures the selected item so that each provider searches for all songs of that item's
	 * artist.
	 */
	@Override
	protected ISearchPattern getSearchPattern(final MediaInfo info) {
		return new IMediaSearchPattern() {
			
			@Override
			public MediaInfo getMedia() {
				return info;
			}
			
			@Override
			public SearchType getType() {
				return SearchType.DISCOGRAPY;
			}
		};
	}
}
