/*
 * Base transfer that holds the media it concerns, fixed at construction, and leaves length,
 * transferred bytes, percentage and speed to subclasses.
 */
package com.dalnonor.player.core.network;

import com.dalnonor.player.core.media.MediaInfo;

public abstract class FileTransfer {
	private final MediaInfo fMediaInfo;
	
	public FileTransfer(MediaInfo media) {
		fMediaInfo = media;
	}
	
	public MediaInfo getMediaInfo() {
		return fMediaInfo;
	}

	public abstract int getLength();
	public abstract int getTransfered();
	public abstract int getPercentage();
	public abstract double getSpeed();
}
