/*
 * Passes a media entry when its song, album or artist name is null, and fails it only when all
 * three are set.
 */
package com.dalnonor.player.internal.ui.filters;

import com.dalnonor.player.core.media.MediaInfo;

public class IncompletelyTaggedFilter extends MediaInfoFilter {

	public IncompletelyTaggedFilter() {
		super("Songs with missing tags");
	}

	@Override
	public String getId() {
		return ID;
	}

	@Override
	public boolean passes(MediaInfo element) {
		// Only null counts as missing; an empty name is treated as present.
		if (element.getSongName() == null)
			return true;
		if (element.getAlbumName() == null)
			return true;
		if (element.getArtistName() == null)
			return true;
		return false;
	}

	private static final String ID = "com.dalnonor.player.ui.filter.untaggedMedias";
}
