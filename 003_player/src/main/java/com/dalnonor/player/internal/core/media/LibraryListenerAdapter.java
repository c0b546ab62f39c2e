/*
 * Gives an empty body for each LibraryListener callback shown here, so a listener can extend it
 * and override only the events it cares about.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;

import java.io.File;

public class LibraryListenerAdapter extends ILibrary.LibraryListener {

	public void rootAdded(File file) {
	}

	public void fileDownloaded(LocalMediaInfo media) {
	}

	public void rootRemoved(File file) {
	}

	public void mediaAdded(MediaInfo media) {
	}

	public void mediaRemoved(MediaInfo media) {
	}

}
