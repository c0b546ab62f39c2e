/*
 * One album entry of the search database, tied to its artist. It is saved as two text lines, the
 * name and then the numeric id, which fromReader reads back in the same order.
 */
package com.dalnonor.player.internal.jamendo.core.search;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class JamendoAlbum {
	/**
	 * -1 until setId or fromReader assigns a real id.
	 */
	private long fId = -1;

	private String fAlbumName;

	private final JamendoArtist fArtist;

	JamendoAlbum(JamendoArtist artist) {
		fArtist = artist;
	}


	public long getJamendoId() {
		return fId;
	}

	public String getName() {
		return fAlbumName;
	}

	void setName(String albumTitle) {
		fAlbumName = albumTitle;
	}

	void setId(long albumId) {
		fId = albumId;
	}

	void toWriter(BufferedWriter writer) throws IOException {
		writer.write(getName());
		writer.newLine();
		writer.write(Long.toString(getJamendoId()));
		writer.newLine();
	}

	void fromReader(BufferedReader reader) throws IOException {
		fAlbumName = reader.readLine();
		fId = parseLong(reader);
	}

	/**
	 * A missing line at end of stream also makes Long.valueOf throw NumberFormatException, so a
	 * truncated file surfaces as IOException.
	 */
	private Long parseLong(BufferedReader reader) throws IOException {
		try {
			return Long.valueOf(reader.readLine());
		} catch (NumberFormatException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

}
