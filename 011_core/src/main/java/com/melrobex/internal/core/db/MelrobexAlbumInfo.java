/*
 * Holds one album: its name, SKU, license URL, cover URL and a map of its songs keyed by song
 * name, linked back to the owning artist. Songs are added either by the XML parser through put or
 * by fromReader, which rebuilds the album from the line-based cache that toWriter produces. Every
 * access to the song map takes the map's own lock, so the map can be used from several threads.
 */
package com.melrobex.internal.core.db;

import com.dalnonor.player.core.media.MediaInfo;
import com.melrobex.internal.core.MagnatunesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

/**
 * This represents an album in the Melrobex DB.
 */
public class MelrobexAlbumInfo {
	private String fAlbumName, fLicenseUrl, fAlbumSku;
	private final HashMap<String, MelrobexSongInfo> fSongs;
	private String[] fCoverUrl;
	private final MelrobexArtistInfo fArtist;

	public MelrobexAlbumInfo(String albumName, String licenseUrl,
			String albumSku, String coverUrl, MelrobexArtistInfo artist) {
		compactUrl(coverUrl);

		fArtist= artist;
		fAlbumName= albumName;
		fLicenseUrl= licenseUrl.intern();
		fAlbumSku= albumSku;
		fSongs= new HashMap<String, MelrobexSongInfo>();
	}

	/**
	 * Reads lines in the order toWriter writes them: name, SKU, cover URL, license URL, song
	 * count, then each song. The two methods must stay in step. Songs with the same name replace
	 * each other in the map.
	 */
	public void fromReader(BufferedReader reader) throws IOException {
		fAlbumName= reader.readLine();
		fAlbumSku= reader.readLine();
		compactUrl(reader.readLine());
		fLicenseUrl= reader.readLine().intern();
		
		// A missing or non-numeric count line surfaces as IOException, and a count of zero or less
		// reads no songs.
		int songCount= parseInt(reader);
		while (songCount > 0) {
			MelrobexSongInfo song= new MelrobexSongInfo(this);
			song.fromReader(reader);
			put(song.getSongName(), song);
			songCount--;
		}
	}
	
	/**
	 * Used when loading from the cache, before fromReader fills in the other fields.
	 */
	MelrobexAlbumInfo(MelrobexArtistInfo artist) {
		fArtist= artist;
		fSongs= new HashMap<String, MelrobexSongInfo>();
	}
	
	public MelrobexSongInfo getSong(MediaInfo songInfo) {
		return getSong(songInfo.getSongName());
	}
	
	/** Returns the song associated with the song-name */
	public MelrobexSongInfo getSong(String songName) {
		if (songName==null) return null;
		
		songName= MagnatunesUtil.removePreviewIndicator(songName);
		
		synchronized (fSongs) {
			return fSongs.get(songName);
		}
	}
	
	public MelrobexArtistInfo getArtist() {
		return fArtist;
	}
	
	public String getAlbumName() {
		return fAlbumName;
	}
	
	public String getLicenseUrl() {
		return fLicenseUrl;
	}
	
	public String getAlbumSku() {
		return fAlbumSku;
	}
	
	public String getCoverUrl() {
		StringBuilder sb= new StringBuilder();
		
		for (String part : fCoverUrl) {
			if (sb.length() > 0) {
				sb.append("/"); 
			}
			sb.append(part);
		}

		return sb.toString();
	}
	
	/*package*/ void put(String trackName, MelrobexSongInfo song) {
		synchronized(fSongs) {
			fSongs.put(trackName, song);
		}		
	}
	
	/**
	 * Returns all songs.
	 */
	public MelrobexSongInfo[] getTracks() {
		synchronized (fSongs) {
			Collection<MelrobexSongInfo> songs= fSongs.values();
			return songs.toArray(new MelrobexSongInfo[songs.size()]);
		}
	}
	
	/**
	 * Returns the number of songs on this album.
	 */
	public int getTrackCount() {
		synchronized (fSongs) {
			return fSongs.size();
		}
	}
	
	public void toWriter(BufferedWriter writer) throws IOException {
		writer.write(getAlbumName());
		writer.newLine();
		writer.write(getAlbumSku());
		writer.newLine();
		writer.write(getCoverUrl());
		writer.newLine();	
		writer.write(getLicenseUrl());
		writer.newLine();	
		
		// Holding the lock across the count and the songs keeps the written count equal to the
		// songs that follow it.
		synchronized(fSongs) {
			writer.write(Integer.toString(fSongs.size()));
			writer.newLine();	
			
			Collection<MelrobexSongInfo> songs= fSongs.values();
			for (MelrobexSongInfo song : songs) {
				song.toWriter(writer);
			}
		}
	}

	private void compactUrl(String url) {
		if (url==null) {
			fCoverUrl= new String[0];
			return;
		}
		
		fCoverUrl= url.split("/");
		for (String part : fCoverUrl) {
			part= part.intern();
		}
	}
	
	private int parseInt(BufferedReader reader) throws IOException {
		try {
			return Integer.valueOf(reader.readLine()).intValue();
		} catch (NumberFormatException nfe) {
			throw new IOException(nfe.getLocalizedMessage());
		}
	}

}
