/*
 * The kinds of search that an ISearchPattern can request.
 */
package com.dalnonor.player.core.media.search;

public enum SearchType {
	ALBUM,
	ARTIST,
	SONG,
	ALBUM_SONGS,
	DISCOGRAPY
}
