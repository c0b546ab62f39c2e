/*
 * Turns the listing XML into a MelrobexDB. Each element's text is collected under its element
 * name. At the end of every track element, the collected values create or extend the artist, album
 * and song entries.
 */
package com.melrobex.internal.core.db;

import com.dalnonor.player.common.ext.core.DB;
import com.dalnonor.player.common.ext.core.XMLDBParser;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Populates a {@link MelrobexDB}.
 */
public class MelrobexDBParser extends XMLDBParser {
	
	private MelrobexDB fResult;
	private HashMap<String, String> fValues;
	private String fCurrentKey;
	
	@Override
	protected void startParsing() {
		fResult= new MelrobexDB();
		
		fValues= new HashMap<String, String>();
	}
	
	@Override
	protected DB endParsing() {
		fValues= null;
		return fResult;
	}
	
	@Override
	protected void elementStart(String name, Attributes attributes) {
		if ("track".equals(name)) {
			// Clearing at each track start keeps values from the previous track from leaking into
			// one that lacks a field.
			fValues.clear();
		} else {
			fCurrentKey= name;
		}
	}
	
	@Override
	protected void elementEnd(String name, String value) {
		if ("track".equals(name)) {
			String artistName= fValues.get("artist");
			String albumName= fValues.get("albumname");
			String trackName= fValues.get("trackname");
			String licenseUrl= fValues.get("license");
			String downloadUrl= fValues.get("url");
			String artistHome = fValues.get("home");
			String coverUrl = fValues.get("cover_small");
			String albumSku= fValues.get("albumsku");
			
			if (artistName==null || albumName==null || trackName==null) {
				// Corrupt .XML file
				return;
			}
			
			// Artist home, license, SKU and cover are taken from the first track seen for that
			// artist or album. Later tracks only add songs, and a repeated track name replaces the
			// earlier song.
			MelrobexArtistInfo artist= fResult.getArtist(artistName);
			if (artist==null) {
				artist= new MelrobexArtistInfo(artistName, artistHome);
				fResult.put(artistName, artist);
			}
			MelrobexAlbumInfo album= artist.getAlbum(albumName);
			if (album==null) {
				album= new MelrobexAlbumInfo(albumName, licenseUrl, albumSku, coverUrl, artist);
				artist.put(albumName, album);
			}
			MelrobexSongInfo song= new MelrobexSongInfo(trackName, downloadUrl, album);
			album.put(trackName, song);
		} else {
			fValues.put(fCurrentKey, value);
		}
	}
}
