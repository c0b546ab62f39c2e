/*
 * Decides whether a media item belongs to the Melrobex catalogue, builds song downloads that carry
 * credentials, and strips preview suffixes from tag text. isMelrobexMedia checks the comment tag
 * first and then walks the artist, album and song lookups in one of two databases. The download
 * helpers turn a song URL into a URLDownload, rewriting it when a user name is set, and install
 * the credentials only when the transfer runs.
 */
package com.melrobex.internal.core;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.core.network.URLDownload;
import com.melrobex.internal.core.db.MelrobexAlbumInfo;
import com.melrobex.internal.core.db.MelrobexArtistInfo;
import com.melrobex.internal.core.db.MelrobexDB;
import com.melrobex.internal.core.db.MelrobexSongInfo;

import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

public class MagnatunesUtil {

	private static final String BUY_INDICATOR = " (PREVIEW: buy it at www.melrobex.com)";
	private static final String BUY_INDICATOR_1 = " (PREVIEW: buy at melrobex.com)";

	/*
	 * We look up to see if it is in Melrobex.
	 */
	public static boolean isMelrobexMedia(MediaInfo media,
			boolean synchronize) {
		String comment = media.getComment();
		if (comment != null) {
			// Lowercasing makes the match case-insensitive, so a comment such as "From MELROBEX"
			// counts without any database lookup.
			comment = comment.toLowerCase();
			if (comment.contains("melrobex")) {
				return true;
			}
		}

		MelrobexDB db = null;
		// The flag only selects which database view is searched; both come from the same accessor.
		if (synchronize) {
			db = MelrobexCore.getMelrobexDBAccessor().getSynchronizing();
		} else {
			db = MelrobexCore.getMelrobexDBAccessor().getUnsynchronized();
		}

		// A hit needs all three levels: a known artist with no matching album or song still
		// returns false.
		MelrobexArtistInfo artist = db
				.getArtist(media);
		if (artist != null) {
			MelrobexAlbumInfo album = artist.getAlbum(media);
			if (album != null) {
				MelrobexSongInfo song = album.getSong(media);
				if (song != null) {
					return true;
				}
			}
		}
		return false;
	}

	public static void download(MelrobexSongInfo song, File destinationDir, String userName, String password) {
		try {
			URLDownload download = createDownload(song, song.getDownloadUrl(), destinationDir, userName, password);
			EvolutionPlayerCore.getDownloadManager().addDownload(download);
		} catch (MalformedURLException e) {
			MelrobexCorePlugin.log(e);
		}
	}

	public static Download createDownload(final MelrobexSongInfo song,
			File downloadDir, String userName, String password) {
		try {
			Download download = createDownload(song, song.getDownloadUrl(),
					downloadDir, userName, password);
			return download;
		} catch (MalformedURLException e) {
			// The error is deferred: the returned Download rethrows the MalformedURLException when
			// download is called, so callers always receive a non-null object.
			return new Download(song) {

				@Override
				public LocalMediaInfo download(IProgressMonitor monitor)
						throws IOException {
					throw e;
				}
			};
		}
	}

	public static URLDownload createDownload(MediaInfo media, String url,
			File downloadDir, final String userName, final String password)
			throws MalformedURLException {
		URL finalUrl = null;
		// Only an empty user name keeps the stored URL unchanged; any other value switches to the
		// rewritten no-speech file.
		if ("".equals(userName)) {
			finalUrl = new URL(url);
		} else {
			String redirectHost = "http://he3.melrobex.com/all/";
			// The URL must start with the redirect host and end in .mp3, since both are cut off by
			// length: a path ending all/x/y.mp3 gives middle part x/y and the final file
			// all/x/y_nospeech.mp3 on the download host.
			String middlePart = url.substring(redirectHost.length(), url
					.length()
					- ".mp3".length());
			finalUrl = new URL("http://download.melrobex.com/all/"
					+ middlePart + "_nospeech.mp3");
		}
		final String host = finalUrl.getHost();
		URLDownload download = new URLDownload(media, finalUrl,
				downloadDir) {

			@Override
			public LocalMediaInfo download(IProgressMonitor monitor)
					throws IOException {
				// setDefault replaces the JVM-wide default authenticator, so these credentials
				// stay installed for later connections until another call replaces them.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						// The credentials answer only the download host's own challenge.
						if (getRequestorType() != RequestorType.SERVER
								|| !host.equalsIgnoreCase(getRequestingHost())) {
							return null;
						}
						return new PasswordAuthentication(userName, password
								.toCharArray());
					}
				});
				return super.download(monitor);
			}
		};
		return download;
	}

	/**
	 * Removes at most one known suffix: "Song (PREVIEW: buy at melrobex.com)" becomes "Song", and
	 * text with neither suffix comes back unchanged.
	 */
	public static String removePreviewIndicator(String value) {
		if (value.endsWith(BUY_INDICATOR)) {
			return value.substring(0, value.length() - BUY_INDICATOR.length());
		} else if (value.endsWith(BUY_INDICATOR_1)) {
			return value.substring(0, value.length() - BUY_INDICATOR_1.length());
		}
		return value;
	}
}
