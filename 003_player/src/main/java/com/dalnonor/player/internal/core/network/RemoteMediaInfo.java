/*
 * Holds media metadata that is set field by field through setters and returned unchanged by the
 * MediaInfo getters. Tags are never stored, so getTag returns null for every key.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;

import org.eclipse.core.runtime.Assert;

/**
 * MediaInfo implementation backed by explicitly set values.
 */
public class RemoteMediaInfo extends MediaInfo {

	private final MediaId fId;
	
	private String fAlbumName;
	private String fArtistName;
	private String fSongName;
	private String fMusicbrainzId;
	private String fMusicbrainzArtistId;
	private int fTrackNumber;

	/**
	 * Instanciates a new mediainfo.
	 * 
	 * @param id Can be null in which case {@link #getId()} falls back to the superclass.
	 */
	public RemoteMediaInfo(MediaId id) {
		fId = id;
		// -1 marks the track number as unset until setTrackNumber is called.
		fTrackNumber = -1;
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
	public MediaId getId() {
		if (fId == null) {
			return super.getId();
		} else {
			return fId;
		}
	}
	
	@Override
	public String getSongName() {
		return fSongName;
	}
	
	@Override
	public int getTrackNumber() {
		return fTrackNumber;
	}
	
	@Override
	public String getMusicbrainzId(MusicbrainzIdType type) {
		// Only TRACK and ARTIST have backing fields; any other type fails Assert.isLegal, which
		// throws before the null return.
		switch (type) {
		case TRACK:
			return fMusicbrainzId;
		case ARTIST:
			return fMusicbrainzArtistId;
		default:
			Assert.isLegal(false);
			return null;
		}
	}
	
	public void setAlbumName(String albumName) {
		fAlbumName = albumName;
	}
	
	public void setArtistName(String artistName) {
		fArtistName = artistName;
	}
	
	public void setSongName(String songName) {
		fSongName = songName;
	}
	
	public void setTrackNumber(int number) {
		fTrackNumber = number;
	}
	
	public void setMusicbrainzId(String id, MusicbrainzIdType type) {
		// Uses the same TRACK/ARTIST split as the getter; other types fail Assert.isLegal.
		switch (type) {
		case TRACK:
			fMusicbrainzId = id;
			break;
		case ARTIST:
			fMusicbrainzArtistId = id;
			break;
		default:
			Assert.isLegal(false);
		}
	}
	
	@Override
	public String getTag(String key) {
		return null;
	}
}
