/*
 * One downloadable track of an album, holding its name and download URL, with album and artist
 * names read through the owning album. It is written to and read from the cache as two lines: the
 * name, then the URL.
 */
package com.melrobex.internal.core.db;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.loader.DownloadableMedia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class MelrobexSongInfo extends DownloadableMedia {
	private String fTrackName;
	private final MelrobexAlbumInfo fAlbum;
	/**
	 * The URL is split on "/" with each part interned, so repeated segments such as the host share
	 * one string. getDownloadUrl rejoins them.
	 */
	private String[] fDownloadUrl;

	public MelrobexSongInfo(String trackName, String downloadUrl, MelrobexAlbumInfo album) {
		super();

		fTrackName= trackName;
		compactUrl(downloadUrl);
		fAlbum= album;
	}
	
	/**
	 * Pairs with the package constructor, which sets only the album. This must run before the name
	 * or URL are read.
	 */
	public void fromReader(BufferedReader reader) throws IOException {
		fTrackName= reader.readLine();
		compactUrl(reader.readLine());
	}

	/*package*/ MelrobexSongInfo(MelrobexAlbumInfo album) {
		fAlbum= album;
	}

	@Override
	public String getSongName() {
		return getTrackName();
	}

	public String getTrackName() {
		return fTrackName;
	}

	public String getDownloadUrl() {
		StringBuilder sb= new StringBuilder();
		for (String part : fDownloadUrl) {
			if (sb.length() > 0) {
				sb.append("/"); 
			}
			sb.append(part);
		}
		return sb.toString();
	}

	@Override
	public String getAlbumName() {
		return fAlbum.getAlbumName();
	}

	@Override
	public String getArtistName() {
		return fAlbum.getArtist().getArtistName();
	}

	/**
	 * No MusicBrainz ids, track numbers or tags are kept for these songs.
	 */
	@Override
	public String getMusicbrainzId(MediaInfo.MusicbrainzIdType type) {
		return null;
	}

	@Override
	public int getTrackNumber() {
		return 0;
	}

	@Override
	public String getTag(String name) {
		return null;
	}

	public void toWriter(BufferedWriter writer) throws IOException {
		writer.write(getSongName());
		writer.newLine();
		writer.write(getDownloadUrl());
		writer.newLine();	
	}
	
	private void compactUrl(String url) {
		if (url==null) {
			fDownloadUrl= new String[0];
			return;
		}
		
		fDownloadUrl= url.split("/");
		for (int i= 0; i < fDownloadUrl.length; i++) {
			fDownloadUrl[i]= fDownloadUrl[i].intern();
		}
	}
	
}
