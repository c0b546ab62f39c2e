/*
 * Marks media that a MusicLoader can fetch; it adds nothing to MediaInfo.
 */
package com.dalnonor.player.core.media.loader;

import com.dalnonor.player.core.media.MediaInfo;

public abstract class DownloadableMedia extends MediaInfo {
	
}
