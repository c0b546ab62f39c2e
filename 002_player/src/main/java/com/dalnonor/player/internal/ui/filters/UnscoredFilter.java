/*
 * A null score makes this pass unscored entries; it gets the unscored id and no image.
 */
package com.dalnonor.player.internal.ui.filters;

public class UnscoredFilter extends ScoreFilter {

	public UnscoredFilter() {
		super("Unrated songs", null);
	}

}
