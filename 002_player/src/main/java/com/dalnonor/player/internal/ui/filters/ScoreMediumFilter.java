/*
 * Passes MEDIUM-scored entries, named "Medium rated songs" and shown with the MEDIUM rating icon
 * from RateSongAction.
 */
package com.dalnonor.player.internal.ui.filters;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.internal.ui.actions.RateSongAction;

import org.eclipse.jface.resource.ImageDescriptor;

public class ScoreMediumFilter extends ScoreFilter {

	public ScoreMediumFilter() {
		super("Medium rated songs", IScoreBoard.Score.MEDIUM);
	}

	@Override
	public ImageDescriptor getImage() {
		return RateSongAction.Rating.MEDIUM.getIcon();
	}
}
