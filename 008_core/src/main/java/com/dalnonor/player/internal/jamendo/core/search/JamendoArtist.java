/*
 * An artist in the search database, holding its albums keyed by album name. toWriter writes the
 * name, the id and the album count, then each album's lines; fromReader reads the same sequence
 * and rebuilds the albums, so the two must change together. Reads of the album map lock the map.
 */
package com.dalnonor.player.internal.jamendo.core.search;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

public class JamendoArtist {
	private long fId = -1;

	private String fArtistName;

	/**
	 * Keyed by album name, so two albums with the same name leave only the later one.
	 */
	private final HashMap<String, JamendoAlbum> fAlbums;

	JamendoArtist() {
		fAlbums = new HashMap<String, JamendoAlbum>();
	}


	public long getJamendoId() {
		return fId;
	}

	public String getName() {
		return fArtistName;
	}


	public JamendoAlbum getAlbum(String albumTitle) {
		synchronized (fAlbums) {
			return fAlbums.get(albumTitle);
		}
	}

	/**
	 * Returns a copy, so callers can iterate while albums change; the order follows the hash map
	 * and is not stable.
	 */
	public JamendoAlbum[] getAlbums() {
		synchronized (fAlbums) {
			Collection<JamendoAlbum> results = fAlbums.values();
			return results.toArray(new JamendoAlbum[results.size()]);
		}
	}

	void setId(long artistId) {
		fId = artistId;
	}

	void addAlbum(JamendoAlbum album) {
		fAlbums.put(album.getName(), album);
	}

	void setName(String artistTitle) {
		fArtistName = artistTitle;
	}


	void toWriter(BufferedWriter writer) throws IOException {
		// Format: name, id, album count, then each album
		writer.write(getName());
		writer.newLine();
		writer.write(Long.toString(getJamendoId()));
		writer.newLine();
		// Holding the lock keeps the written count equal to the number of albums written after it.
		synchronized (fAlbums) {
			writer.write(Integer.toString(fAlbums.size()));
			writer.newLine();
			Collection<JamendoAlbum> albums = fAlbums.values();
			for (JamendoAlbum albumInfo : albums) {
				albumInfo.toWriter(writer);
			}
		}
	}

	void fromReader(BufferedReader reader) throws IOException {
		fArtistName = reader.readLine();
		fId = parseLong(reader);

		// A count of zero or below reads no albums; for 3 the loop runs three times, each time
		// consuming two lines.
		int numAlbums = parseInt(reader);
		while (numAlbums > 0) {
			numAlbums--;
			JamendoAlbum album = new JamendoAlbum(this);
			album.fromReader(reader);
			addAlbum(album);
		}
	}

	private Long parseLong(BufferedReader reader) throws IOException {
		try {
			return Long.valueOf(reader.readLine());
		} catch (NumberFormatException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	private int parseInt(BufferedReader reader) throws IOException {
		try {
			return Integer.valueOf(reader.readLine());
		} catch (NumberFormatException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

}
