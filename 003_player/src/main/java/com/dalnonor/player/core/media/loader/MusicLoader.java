/*
 * Declares a loader that reports its name, tests each DownloadableMedia with canHandle and
 * isFreeDownload, and turns an array of them into Download jobs.
 */
package com.dalnonor.player.core.media.loader;

import com.dalnonor.player.core.network.Download;

public abstract class MusicLoader {
	public abstract String getName();
	public abstract boolean canHandle(DownloadableMedia media);
	public abstract boolean isFreeDownload(DownloadableMedia media);
	public abstract Download[] dowload(DownloadableMedia[] medias);
}
