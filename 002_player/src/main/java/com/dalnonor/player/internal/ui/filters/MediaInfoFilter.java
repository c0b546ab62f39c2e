/*
 * Base for named predicates over MediaInfo: subclasses supply passes and an id, and may override
 * getImage, which returns null by default. The static factories build a new list of the standard
 * filters on each call.
 */
package com.dalnonor.player.internal.ui.filters;

import com.dalnonor.player.core.media.MediaInfo;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;

public abstract class MediaInfoFilter {

	public MediaInfoFilter(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public abstract boolean passes(MediaInfo element);

	private final String fName;

	public static ArrayList<MediaInfoFilter> createFilters() {
		ArrayList<MediaInfoFilter> result = new ArrayList<>();
		// Rating filters come first, then the missing-tag filter.
		result.addAll(createRatingsFilters());
		result.add(new IncompletelyTaggedFilter());
		return result;
	}

	public static ArrayList<MediaInfoFilter> createRatingsFilters() {
		ArrayList<MediaInfoFilter> result = new ArrayList<>();
		// Ordered from very good down to very bad, with the unrated filter last.
		result.add(new ScoreVeryGoodFilter());
		result.add(new ScoreGoodFilter());
		result.add(new ScoreMediumFilter());
		result.add(new ScoreLowFilter());
		result.add(new ScoreVeryLowFilter());
		result.add(new UnscoredFilter());
		return result;
	}

	public abstract String getId();

	public ImageDescriptor getImage() {
		return null;
	}
}
