/*
 * Serves a fixed set of local medias, keyed by media id, through the library interface, with the
 * contents set once by the constructor. Calls that would add medias or manage roots throw
 * UnsupportedOperationException. Listeners are ignored because the contents never change, and the
 * root list is always empty.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

public class FixedLibrary implements ILibrary {
	
	private HashMap<MediaId, LocalMediaInfo> fMedias;
	
	
	public FixedLibrary(final LocalMediaInfo[] medias) {
		fMedias = new HashMap<MediaId, LocalMediaInfo>();
		// A later media with the same id replaces an earlier one, so getMedias can return fewer
		// entries than were given.
		for (LocalMediaInfo media : medias) {
			fMedias.put(media.getId(), media);	
		}
	}

	public void addLibraryListener(LibraryListener listener) {
		;
	}

	public void removeLibraryListener(LibraryListener listener) {
		;
	}

	public void addMedia(MediaInfo media) {
		throw new UnsupportedOperationException();
	}

	public void addRoot(File file) {
		throw new UnsupportedOperationException();
	}

	public File[] getRoots() {
		return new File[0];
	}

	public void indexRoot(File file) {
		throw new UnsupportedOperationException();
	}

	public void removeRoot(File file) {
		throw new UnsupportedOperationException();
	}

	public MediaInfo getMedia(MediaId id) {
		return fMedias.get(id);
	}

	public LocalMediaInfo[] getMedias() {
		final Collection<LocalMediaInfo> result = fMedias.values();
		return result.toArray(new LocalMediaInfo[result.size()]);
	}

	public boolean isEmpty() {
		return fMedias.isEmpty();
	}
}
