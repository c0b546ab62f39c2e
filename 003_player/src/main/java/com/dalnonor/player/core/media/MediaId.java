package com.dalnonor.player.core.media;

/**
 * Identifies a media by one int. hashCode returns that int, and new MediaId(hashCode()) gives an
 * equal id back: the wire format and the saved lists rely on it.
 */
public final class MediaId {

	private final int fId;

	public MediaId(int id) {
		this.fId = id;
	}

	public int hashCode() {
		return this.fId;
	}

	public boolean equals(Object obj) {
		return obj instanceof MediaId && ((MediaId) obj).fId == this.fId;
	}

	public String toString() {
		return Integer.toString(this.fId);
	}
}
