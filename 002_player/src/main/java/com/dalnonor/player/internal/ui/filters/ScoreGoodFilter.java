/*
 * Passes GOOD-scored entries, named "High rated songs" and shown with the GOOD rating icon from
 * RateSongAction.
 */
package com.dalnonor.player.internal.ui.filters;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.internal.ui.actions.RateSongAction;

import org.eclipse.jface.resource.ImageDescriptor;

public class ScoreGoodFilter extends ScoreFilter {

	public ScoreGoodFilter() {
		super("High rated songs", IScoreBoard.Score.GOOD);
	}

	@Override
	public ImageDescriptor getImage() {
		return RateSongAction.Rating.GOOD.getIcon();
	}
}
