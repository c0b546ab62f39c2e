/*
 * Downloads every song of the selected album by giving the shared download flow an album-songs
 * search.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.search.IMediaSearchPattern;
import com.dalnonor.player.core.media.search.ISearchPattern;
import com.dalnonor.player.core.media.search.SearchType;

import org.eclipse.ui.IWorkbenchWindow;

public class DownloadAlbumAction extends DownloadSongsAction {

	public DownloadAlbumAction(IWorkbenchWindow window) {
		super(window);
		setText("Download Album...");
		setToolTipText("Download all songs from current Album");
	}

	/**
	 * Captures the selected item so that each provider searches for the songs of that item's
	 * album.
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
				return SearchType.ALBUM_SONGS;
			}
		};
	}
}
