/*
 * A search pattern whose query is a MediaInfo rather than text.
 */
package com.dalnonor.player.core.media.search;

import com.dalnonor.player.core.media.MediaInfo;

public interface IMediaSearchPattern extends ISearchPattern {
	MediaInfo getMedia();
}
