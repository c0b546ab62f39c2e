/*
 * In-memory search database of artists, each with albums, plus the time it was built. load and
 * store use a line-based text format: the time, the artist count, then each artist as
 * JamendoArtist writes it. JamendoDBAccessor loads these files and compares the stored time with
 * the time in the file name.
 */
package com.dalnonor.player.internal.jamendo.core.search;

import com.dalnonor.player.common.ext.core.DB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

public class JamendoDB extends DB {
	/**
	 * Milliseconds since the epoch; the download job sets it to the moment of download.
	 */
	private long fTime;

	/**
	 * Keyed by artist name; a repeated name replaces the earlier artist.
	 */
	private final HashMap<String, JamendoArtist> fArtists = new HashMap<String, JamendoArtist>();

	public void setTime(long time) {
		fTime = time;
	}

	public long getTime() {
		return fTime;
	}

	public JamendoArtist getArtist(String artistTitle) {
		synchronized (fArtists) {
			return fArtists.get(artistTitle);
		}
	}

	public JamendoArtist[] getArtists() {
		synchronized (fArtists) {
			Collection<JamendoArtist> results = fArtists.values();
			return results.toArray(new JamendoArtist[results.size()]);
		}
	}

	/**
	 * Adds to any artists already present rather than replacing them, so callers load into a fresh
	 * instance. A bad number or an early end of file raises IOException partway through, leaving
	 * the artists read so far.
	 */
	public void load(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			// Format: time, artist count, then each artist
			String timeStr = reader.readLine();
			try {
				fTime = Long.valueOf(timeStr);
			} catch (NumberFormatException e) {
				throw new IOException(e.getLocalizedMessage());
			}
			int numArtists = parseInt(reader);
			while (numArtists > 0) {
				numArtists--;
				JamendoArtist artist = new JamendoArtist();
				artist.fromReader(reader);
				addArtist(artist);
			}
		} finally {
			reader.close();
		}
	}

	public void store(File file) throws IOException {
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		try {
			// Format: time, artist count, then each artist
			synchronized (fArtists) {
				Collection<JamendoArtist> artists = fArtists.values();

				writer.write(Long.toString(getTime()));
				writer.newLine();
				writer.write(Integer.toString(fArtists.size()));
				writer.newLine();
				for (JamendoArtist artistInfo : artists) {
					artistInfo.toWriter(writer);
				}
			}
			writer.flush();
		} finally {
			writer.close();
		}
	}


	void addArtist(JamendoArtist artist) {
		synchronized (fArtists) {
			fArtists.put(artist.getName(), artist);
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
