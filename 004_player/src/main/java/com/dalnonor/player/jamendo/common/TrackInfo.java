/*
 * Plain holder of one track's artist, song, album, number and MusicBrainz identifiers.
 */
package com.dalnonor.player.jamendo.common;

public class TrackInfo {
	
	public String artistName;
	public String songName;
	public String albumName;
	public int trackNumber;
	
	public String musicbrainzTrack;
	public String musicbrainzArtist;
	
	
}
