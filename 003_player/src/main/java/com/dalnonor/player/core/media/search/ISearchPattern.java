/*
 * Base search query, tagged with one SearchType value.
 */
package com.dalnonor.player.core.media.search;

public interface ISearchPattern {
	SearchType getType();
}
