/*
 * Passes VERY_BAD-scored entries, named "Very low rated songs" and shown with the VERY_BAD rating
 * icon from RateSongAction.
 */
package com.dalnonor.player.internal.ui.filters;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.internal.ui.actions.RateSongAction;

import org.eclipse.jface.resource.ImageDescriptor;

public class ScoreVeryLowFilter extends ScoreFilter {

	public ScoreVeryLowFilter() {
		super("Very low rated songs", IScoreBoard.Score.VERY_BAD);
	}

	@Override
	public ImageDescriptor getImage() {
		return RateSongAction.Rating.VERY_BAD.getIcon();
	}
}
