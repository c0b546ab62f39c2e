/*
 * Extends AlbumArtwork with a mutable last-access time in milliseconds. The cache refreshes it on
 * each lookup, writes it out as the stamp, and on load uses it as the base for expiry.
 */
package com.dalnonor.player.internal.ui.views.artwork;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.ui.artwork.AlbumArtwork;

import java.net.URL;

/**
 * The internal usage class for album artwork
 */
public class InternalAlbumArtwork extends AlbumArtwork {

	private long fLastAccessTime;

	/**
	 * The protected constructor limits creation to this package and to subclasses, such as the
	 * artwork cache.
	 */
	protected InternalAlbumArtwork(URL image, Album album, Artist artist,
			long lastAccess) {
		super(image, album, artist);
		fLastAccessTime = lastAccess;
	}
	
	public long getLastAccessTime() {
		return fLastAccessTime;
	}
	
	public void setLastAccessTime(long time) {
		fLastAccessTime = time;
	}
}
