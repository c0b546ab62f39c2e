package com.dalnonor.player.jamendo.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.CRC32;

/**
 * Reads track, album and artist information from the Jamendo get2 JSON API. Each lookup returns
 * null when the service finds nothing.
 */
public class JamendoUtils {

	private static final String GET2 = "http://api.jamendo.com/get2/"; //$NON-NLS-1$

	public static class AlbumInfo {
		public final String id;
		public final String name;

		public AlbumInfo(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class ArtistInfo {
		public final String id;
		public final String name;
		public final String url;

		public ArtistInfo(String id, String name, String url) {
			this.id = id;
			this.name = name;
			this.url = url;
		}
	}

	public static class SongInfo {
		public final String id;
		public final String name;

		public SongInfo(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static SongInfo getSongInfo(String trackId) throws IOException {
		JSONObject json = readFirst("id+name/track/json/?id=" + trackId); //$NON-NLS-1$
		return json == null ? null : new SongInfo(json.get("id").toString(), json.getString("name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the album that holds the track
	 */
	public static AlbumInfo getAlbumInfo(String trackId) throws IOException {
		JSONObject json = readFirst("id+name/album/json/?track_id=" + trackId); //$NON-NLS-1$
		return json == null ? null : new AlbumInfo(json.get("id").toString(), json.getString("name")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * @return the artist of the album
	 */
	public static ArtistInfo getArtistInfo(String albumId) throws IOException {
		JSONObject json = readFirst("id+name+url/artist/json/?album_id=" + albumId); //$NON-NLS-1$
		return json == null ? null : new ArtistInfo(json.get("id").toString(), json.getString("name"), json.optString("url", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * @return the album's tracks in album order
	 */
	public static SongInfo[] getAlbumTrackInfos(String albumId) throws IOException {
		JSONArray array = read("id+name/track/json/?album_id=" + albumId + "&order=numalbum_asc"); //$NON-NLS-1$ //$NON-NLS-2$
		if (array.length() == 0)
			return null;
		SongInfo[] result = new SongInfo[array.length()];
		for (int i = 0; i < result.length; i++) {
			JSONObject json = array.getJSONObject(i);
			result[i] = new SongInfo(json.get("id").toString(), json.getString("name")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	public static AlbumInfo[] getArtistAlbumInfos(String artistId) throws IOException {
		JSONArray array = read("id+name/album/json/?artist_id=" + artistId); //$NON-NLS-1$
		if (array.length() == 0)
			return null;
		AlbumInfo[] result = new AlbumInfo[array.length()];
		for (int i = 0; i < result.length; i++) {
			JSONObject json = array.getJSONObject(i);
			result[i] = new AlbumInfo(json.get("id").toString(), json.getString("name")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	/**
	 * @return the ids of the album's tracks in album order
	 */
	public static String[] getAlbumTracks(String albumId) throws IOException {
		// A single field comes back as a plain list of values
		JSONArray array = read("id/track/json/?album_id=" + albumId + "&order=numalbum_asc"); //$NON-NLS-1$ //$NON-NLS-2$
		if (array.length() == 0)
			return null;
		String[] result = new String[array.length()];
		for (int i = 0; i < result.length; i++) {
			result[i] = array.get(i).toString();
		}
		return result;
	}

	public static TrackInfo getInfo(String trackId) throws IOException {
		JSONObject json = readFirst("name+numalbum+album_name+artist_name+mbgid+artist_mbgid/track/json/?id=" + trackId); //$NON-NLS-1$
		if (json == null)
			return null;
		TrackInfo info = new TrackInfo();
		info.songName = json.getString("name"); //$NON-NLS-1$
		info.albumName = json.getString("album_name"); //$NON-NLS-1$
		info.artistName = json.getString("artist_name"); //$NON-NLS-1$
		info.trackNumber = json.optInt("numalbum"); //$NON-NLS-1$
		info.musicbrainzTrack = json.optString("mbgid", null); //$NON-NLS-1$
		info.musicbrainzArtist = json.optString("artist_mbgid", null); //$NON-NLS-1$
		return info;
	}

	/**
	 * CRC32 of the audio data, read to the end and closed. A leading ID3v2 tag is skipped, so
	 * writing tags into a downloaded file keeps its hash.
	 */
	public static int getHash(InputStream in) throws IOException {
		try {
			CRC32 crc = new CRC32();
			byte[] header = in.readNBytes(10);
			if (header.length == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
				// Syncsafe size, plus 10 bytes when a footer is flagged
				int size = (header[6] & 0x7f) << 21 | (header[7] & 0x7f) << 14 | (header[8] & 0x7f) << 7 | (header[9] & 0x7f);
				in.skipNBytes(size + ((header[5] & 0x10) != 0 ? 10 : 0));
			} else {
				crc.update(header);
			}
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				crc.update(buffer, 0, read);
			}
			return (int) crc.getValue();
		} finally {
			in.close();
		}
	}

	private static JSONObject readFirst(String query) throws IOException {
		JSONArray array = read(query);
		return array.length() == 0 ? null : array.getJSONObject(0);
	}

	private static JSONArray read(String query) throws IOException {
		JamendoReader reader = new JamendoReader(new URL(GET2 + query));
		reader.run();
		try {
			return reader.getJSONArrayResult();
		} catch (JSONException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}
}
