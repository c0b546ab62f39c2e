/*
 * A search pattern whose query is a plain string.
 */
package com.dalnonor.player.core.media.search;

public interface IStringSearchPattern extends ISearchPattern {
	String getPattern();
}
