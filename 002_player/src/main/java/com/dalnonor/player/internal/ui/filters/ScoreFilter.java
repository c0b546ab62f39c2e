/*
 * Passes entries whose score on the core score board is exactly the given score; a null score
 * matches entries for which the board returns null.
 */
package com.dalnonor.player.internal.ui.filters;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.MediaInfo;

public class ScoreFilter extends MediaInfoFilter {

	public ScoreFilter(String name, IScoreBoard.Score score) {
		super(name);
		fScore = score;
		// The score board is looked up once here and reused for every passes call.
		fScoreBoard = EvolutionPlayerCore.getScoreBoard();
	}

	@Override
	public String getId() {
		// A null score gets the fixed unscored id; any other score's id ends with its points.
		if (fScore == null) {
			return "com.dalnonor.player.ui.filter.score.unscored";
		}
		return "com.dalnonor.player.ui.filter.score." + fScore.getPoints();
	}

	@Override
	public boolean passes(MediaInfo element) {
		IScoreBoard.Score score = fScoreBoard.getScore(element.getId());
		// Identity comparison, so a null score from the board matches only a filter built with a
		// null score.
		if (score == fScore) {
			return true;
		}
		return false;
	}

	private final IWritableScoreBoard fScoreBoard;
	private final IScoreBoard.Score fScore;
}
