/*
 * Holds one artist: a name, a home page and albums keyed by album name, with each album pointing
 * back here. The parser fills it through put. MelrobexDB.load instead builds an empty one with the
 * package constructor and calls fromReader on the cache written by toWriter. All map access takes
 * the map's lock.
 */
package com.melrobex.internal.core.db;

import com.dalnonor.player.core.media.MediaInfo;
import com.melrobex.internal.core.MagnatunesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

public class MelrobexArtistInfo {
	private String fArtistName, fArtistHome;
	private final HashMap<String, MelrobexAlbumInfo> fAlbums;

	/*package*/ MelrobexArtistInfo() {
		fAlbums= new HashMap<String, MelrobexAlbumInfo>();
	}
	
	public MelrobexArtistInfo(String artistName, String artistHome) {
		fArtistName= artistName;
		fArtistHome= artistHome;
		fAlbums= new HashMap<String, MelrobexAlbumInfo>();
	}
	
	/**
	 * Reads the name, the home page, the album count and then each album, in the order toWriter
	 * writes them. A bad or missing count line becomes IOException, and albums with equal names
	 * replace each other.
	 */
	public void fromReader(BufferedReader reader) throws IOException {
		fArtistName= reader.readLine();
		fArtistHome= reader.readLine();
		
		int albumCount= parseInt(reader);
		while (albumCount > 0) {
			MelrobexAlbumInfo album= new MelrobexAlbumInfo(this);
			album.fromReader(reader);
			put(album.getAlbumName(), album);
			albumCount--;
		}
	}

	public MelrobexAlbumInfo getAlbum(MediaInfo songInfo) {
		return getAlbum(songInfo.getAlbumName());
	}
	
	/** Returns the album associated with the album-name */
	public MelrobexAlbumInfo getAlbum(String albumName) {
		if (albumName==null) return null;
		
		// Names pass through the preview-indicator removal before lookup, while put stores keys as
		// given.
		albumName= MagnatunesUtil.removePreviewIndicator(albumName);
		
		synchronized (fAlbums) {
			return fAlbums.get(albumName);
		}
	}
	
	/**
	 * Returns the name of this artist.
	 */
	public String getArtistName() {
		return fArtistName;
	}
	
	/**
	 * Returns the Melrobex homepage of this artist.
	 */
	public String getArtistHome() {
		return fArtistHome;
	}
	
	void put(String albumName, MelrobexAlbumInfo album) {
		synchronized (fAlbums) {
			fAlbums.put(albumName, album);
		}
	}
	
	public int getAlbumCount() {
		synchronized (fAlbums) {
			return fAlbums.size();
		}
	}
	
	/**
	 * Returns all albums of this artist.
	 */
	public MelrobexAlbumInfo[] getAlbums() {
		synchronized (fAlbums) {
			Collection<MelrobexAlbumInfo> albums= fAlbums.values();
			return albums.toArray(new MelrobexAlbumInfo[albums.size()]);
		}
	}
	
	public void toWriter(BufferedWriter writer) throws IOException {
		writer.write(getArtistName());
		writer.newLine();
		writer.write(getArtistHome());
		writer.newLine();	
		
		// Holding the lock across the count and the albums keeps the written count equal to the
		// albums that follow, which fromReader relies on.
		synchronized(fAlbums) {
			writer.write(Integer.toString(fAlbums.size()));
			writer.newLine();	
			
			Collection<MelrobexAlbumInfo> albums= fAlbums.values();
			for (MelrobexAlbumInfo album : albums) {
				album.toWriter(writer);
			}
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
