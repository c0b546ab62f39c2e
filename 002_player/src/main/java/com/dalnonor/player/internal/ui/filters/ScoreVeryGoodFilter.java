/*
 * Passes VERY_GOOD-scored entries, named "Very high rated songs" and shown with the VERY_GOOD
 * rating icon from RateSongAction.
 */
package com.dalnonor.player.internal.ui.filters;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.internal.ui.actions.RateSongAction;

import org.eclipse.jface.resource.ImageDescriptor;

public class ScoreVeryGoodFilter extends ScoreFilter {

	public ScoreVeryGoodFilter() {
		super("Very high rated songs", IScoreBoard.Score.VERY_GOOD);
	}

	@Override
	public ImageDescriptor getImage() {
		return RateSongAction.Rating.VERY_GOOD.getIcon();
	}
}
