package com.dalnonor.player.internal.jamendo;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;

/**
 * A Jamendo track that can be downloaded; its "Jamendo Track ID" tag gives the track id.
 */
public class JamendoMediaInfo extends DownloadableMedia {

	private final String fTrackId;
	private final String fSongName;
	private final String fAlbumName;
	private final String fArtistName;
	private final int fTrackNumber;

	public JamendoMediaInfo(String trackId, String songName, String albumName, String artistName, int trackNumber) {
		fTrackId = trackId;
		fSongName = songName;
		fAlbumName = albumName;
		fArtistName = artistName;
		fTrackNumber = trackNumber;
	}

	@Override
	public String getSongName() {
		return fSongName;
	}

	@Override
	public String getAlbumName() {
		return fAlbumName;
	}

	@Override
	public String getArtistName() {
		return fArtistName;
	}

	@Override
	public int getTrackNumber() {
		return fTrackNumber;
	}

	@Override
	public String getMusicbrainzId(MediaInfo.MusicbrainzIdType type) {
		return null;
	}

	@Override
	public String getTag(String tag) {
		return JamendoUtils.JAMENDO_TRACK_ID.equals(tag) ? fTrackId : null;
	}
}
