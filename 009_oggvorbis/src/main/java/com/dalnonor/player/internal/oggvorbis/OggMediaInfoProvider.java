package com.dalnonor.player.internal.oggvorbis;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfoProvider;

import java.io.File;

/**
 * The provider for {@link OggMediaInfo} objects.
 *
 */
public class OggMediaInfoProvider extends MediaInfoProvider {
	
	/** The extension for ogg media files. */
	private static final String OGG_SUFFIX = "ogg";

	public boolean canHandle(File file) {
		// The check ignores case, so "Song.OGG" is also accepted.
		return file.getName().toLowerCase().endsWith(OGG_SUFFIX);
	}

	public LocalMediaInfo parse(File file) {
		// Never returns null. Read errors are logged inside OggMediaInfo.
		return new OggMediaInfo(file);
	}

	public String[] getFileExtensions() {
		return new String[] { OGG_SUFFIX };
	}

}
