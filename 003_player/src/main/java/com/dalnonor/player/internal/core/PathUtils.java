/*
 * Turns media tags into file-system names for downloaded songs and into readable labels. Artist,
 * album and song names pass through clean, which drops or replaces characters that cannot appear
 * in a file name, and a missing artist or album becomes a fixed placeholder. getSongFileName joins
 * these into one flat name, while getSongName builds an uncleaned display string.
 */
package com.dalnonor.player.internal.core;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PathUtils {
	public static String getArtistPath(MediaInfo info) {
		final String artistName = info.getArtistName();
		// A missing artist gives a placeholder, so this method never returns null; getSongPath, by
		// contrast, returns null for a missing song name.
		if (artistName == null) return "Unknown Artist";
		return clean(artistName);
	}
	
	public static String getAlbumPath(MediaInfo info) {
		final String albumName = info.getAlbumName();
		if (albumName == null) return "Unknown Album";
		return clean(albumName);
	}
	
	public static String getSongPath(MediaInfo info) {
		final String songName = info.getSongName();
		if (songName == null) return null;
		return clean(songName);
	}
	
	public static String getSongFileName(MediaInfo info) {
		String fileName = "";
		
		final String artistPath = getArtistPath(info);
		// Empty only when clean removed everything, for example a name made only of quotes or
		// spaces; the part and its separator are then left out.
		if (artistPath.length() > 0) {
			fileName += artistPath + " - ";
		}

		final String albumPath = getAlbumPath(info);
		if (albumPath.length() > 0) {
			fileName += albumPath + " - ";
		}
		
		// Track numbers below 10 are padded: track 3 gives "03 - " and track 12 gives "12 - ".
		// Zero or a negative number adds no track part.
		if (info.getTrackNumber() > 0) {
			if (info.getTrackNumber() < 10) {
				fileName += "0";
			}
			fileName += info.getTrackNumber() + " - ";
		}
		
		final String suffix;
		// A local file keeps its own extension, so x.flac gives .flac; remote media and local
		// files with no dot get .mp3.
		if (info instanceof LocalMediaInfo) {
			final String name = ((LocalMediaInfo) info).getFile().getName();
			int index = name.lastIndexOf(".");
			if (index == -1) {
				suffix = ".mp3";
			} else {
				suffix = name.substring(index);
			}
		} else {
			suffix = ".mp3";
		}
		
		final String songName = getSongPath(info);
		if (songName != null) {
			return fileName + songName + suffix;
		} if (info instanceof LocalMediaInfo) {
			// A local file with no song name uses its whole file name, extension included, after
			// the artist and album parts.
			return fileName + ((LocalMediaInfo)info).getFile().getName();
		} else {
			// For example, remote media with no tags gives "Unknown Artist - Unknown Album -
			// Unknown song.mp3".
			return fileName + "Unknown song" + suffix;
		}
	}
	
	private static String clean(String fileName) {
		// Quotes are dropped before ".." is replaced, so that no part can step up a folder.
		// Characters that are not allowed in file names follow: "a/b:c" becomes "a-b-c".
		String result = fileName.trim().replace("\"", "").replace("..", "__");
		
		result = result.replace("/", "-").replace(":", "-").replace("*", " ");
		
		// Windows
		result = result.replace("?", " ").replace("<", " ").replace(">", " ").replace("|", " ");
		
		// The backslash becomes a space as well, so neither kind of folder separator survives.
		result = result.replace("\\", " ");
		
		// Trimmed again because replaced characters at either end turn into spaces; for example,
		// ?x? gives x.
		return result.trim();
	}
	
	public static String escapeName(String name) {
		try {
			// Encodes for URLs, not for file names: a space becomes +, and the name is encoded as
			// UTF-8.
			return URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CorePlugin.log(e);
			return null;
		}
	}

	/**
	 * Unlike the path methods, this applies no cleaning and always includes all three parts; for
	 * example, a song S with no other tags gives "S - Unknown Artist - Unknown Album".
	 */
	public static String getSongName(MediaInfo info) {
		final String songName = info.getSongName();
		String result;
		if (songName == null) {
			result = "Unknown Song";
		} else {
			result = songName;
		}

		final String artistName = info.getArtistName();
		if (artistName == null) {
			result += " - Unknown Artist";
		} else {
			result += " - " + artistName;
		}
		
		final String albumName = info.getAlbumName();
		if (albumName == null) {
			result += " - Unknown Album";
		} else {
			result += " - " + albumName;
		}
		
		return result;
	}
}
