/*
 * Decides what Downloader fetches: init runs once, then each round lists media, and block paces
 * the rounds.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.MediaId;

public abstract class DownloadStrategy {
    public abstract void init();
    public abstract MediaId[] getMediasToDownload();
    public abstract void block();
}
