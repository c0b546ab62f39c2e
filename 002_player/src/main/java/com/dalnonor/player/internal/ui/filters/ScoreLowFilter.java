/*
 * Passes BAD-scored entries, named "Low rated songs" and shown with the BAD rating icon from
 * RateSongAction.
 */
package com.dalnonor.player.internal.ui.filters;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.internal.ui.actions.RateSongAction;

import org.eclipse.jface.resource.ImageDescriptor;

public class ScoreLowFilter extends ScoreFilter {

	public ScoreLowFilter() {
		super("Low rated songs", IScoreBoard.Score.BAD);
	}

	@Override
	public ImageDescriptor getImage() {
		return RateSongAction.Rating.BAD.getIcon();
	}
}
