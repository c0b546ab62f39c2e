/*
 * Recognises MP3 files only by name: any file whose lowercased name ends in "mp3" is accepted
 * without looking at its content, and parsing wraps the file in an MP3MediaInfo.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfoProvider;
import com.dalnonor.player.internal.core.network.MP3MediaInfo;

import java.io.File;

public class MP3MediaInfoProvider extends MediaInfoProvider {
	
	private static final String MP3_SUFFIX = "mp3";

	public MP3MediaInfoProvider() {
	}

	public boolean canHandle(File file) {
		return file.getName().toLowerCase().endsWith(MP3_SUFFIX);
	}

	public LocalMediaInfo parse(File file) {
		return new MP3MediaInfo(file);
	}

	public String[] getFileExtensions() {
		return new String[]{MP3_SUFFIX};
	}
}
