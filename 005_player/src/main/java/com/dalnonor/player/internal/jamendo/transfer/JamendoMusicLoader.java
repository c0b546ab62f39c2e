/*
 * Turns Jamendo album or artist info into lists of downloadable track entries, and turns such
 * entries into downloads. For an album, getMediasToDownload looks up the artist and then collects
 * either that album's tracks or, when album is false, the tracks of every album by that artist.
 * Both paths append through addTracksFromAlbum to one shared list. Between remote lookups it
 * pauses a second and checks the monitor, and it returns an empty array on cancel or on a logged
 * IOException.
 */
package com.dalnonor.player.internal.jamendo.transfer;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.internal.jamendo.JamendoMediaInfo;
import com.dalnonor.player.internal.jamendo.JamendoPlugin;
import com.dalnonor.player.internal.jamendo.JamendoUIUtils;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;
import com.dalnonor.player.jamendo.common.JamendoUtils.AlbumInfo;
import com.dalnonor.player.jamendo.common.JamendoUtils.ArtistInfo;
import com.dalnonor.player.jamendo.common.JamendoUtils.SongInfo;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;
import com.dalnonor.player.ui.download.UIMusicLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

public class JamendoMusicLoader extends UIMusicLoader {

	private static final Image ICON = JamendoPlugin.getImageDescriptor("icons/jamendo_icon.png").createImage(); //$NON-NLS-1$

	public String getName() {
		return "Jamendo Downloader";
	}

	public Image getImage() {
		return ICON;
	}

	/**
	 * Only JamendoMediaInfo sources are accepted; isFreeDownload applies the same test.
	 */
	public boolean canHandle(DownloadableMedia source) {
		return source instanceof JamendoMediaInfo;
	}

	/**
	 * The result has the same length and order as sources, and an empty input gives an empty
	 * array. The download folder is read once and shared by every download.
	 */
	public Download[] dowload(DownloadableMedia[] sources) {
		Download[] result = new Download[sources.length];
		File downloadFolder = JamendoPlugin.getDefault().getDownloadFolder();
		
		for (int i = 0; i < sources.length; i++) {
			DownloadableMedia info = sources[i];
			result[i] = JamendoUIUtils.createDownload(JamendoUtils.getJamendoTrackId(info), info, downloadFolder);
		}
		
		return result;
	}

	public static DownloadableMedia[] getMediasToDownload(AlbumInfo albumInfo, boolean album, IProgressMonitor monitor) {
		try {
			// The artist is looked up with the album's id; a null answer yields no media.
			ArtistInfo artistInfo = JamendoUtils.getArtistInfo(albumInfo.id);
			if (artistInfo == null)
				return new DownloadableMedia[0];
		
			try {
				// The one-second pause comes before the next remote call. An interruption is
				// swallowed, so the method carries on.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// empty
			}
			
			// Cancellation is checked only after the pause, so a cancel here stops before any
			// track list is fetched.
			if (monitor.isCanceled())
				return new DownloadableMedia[0];
			
			// When album is true, only this album's tracks are returned; otherwise every album of
			// the artist is walked.
			if (album) {
				ArrayList<DownloadableMedia> result = new ArrayList<DownloadableMedia>();
				addTracksFromAlbum(albumInfo, artistInfo, result, monitor);
				return result.toArray(new DownloadableMedia[result.size()]);
			}
			
			return getMediasToDownload(artistInfo, monitor);
		} catch (IOException e) {
			JamendoPlugin.log(e);
			return new DownloadableMedia[0];
		}
	}
	
	public static DownloadableMedia[] getMediasToDownload(ArtistInfo artistInfo, IProgressMonitor monitor) {
		try {
			AlbumInfo[] albumInfos = JamendoUtils.getArtistAlbumInfos(artistInfo.id);
			if (albumInfos == null)
				return new DownloadableMedia[0];
		
			ArrayList<DownloadableMedia> result = new ArrayList<DownloadableMedia>();
		
			// Each album costs a pause, a cancel check and a track lookup, so an artist with 3
			// albums waits at least 3 seconds. A cancel partway drops the tracks already collected
			// and returns an empty array.
			for(AlbumInfo currentAlbumInfo : albumInfos) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// empty
				}
				
				if (monitor.isCanceled())
					return new DownloadableMedia[0];
				
				addTracksFromAlbum(currentAlbumInfo, artistInfo, result, monitor);
			}
			
			return result.toArray(new DownloadableMedia[result.size()]);
		} catch (IOException e) {
			JamendoPlugin.log(e);
			return new DownloadableMedia[0];
		}
	}
	
	private static void addTracksFromAlbum(AlbumInfo albumInfo, ArtistInfo artistInfo, ArrayList<DownloadableMedia> result, IProgressMonitor monitor) throws IOException {
		SongInfo[] trackInfos = JamendoUtils.getAlbumTrackInfos(albumInfo.id);
		if (trackInfos == null)
			return;

		// Track numbers follow the position in the returned array, starting at 1, so the third
		// song gets 3.
		int trackNumber = 1;
		for (SongInfo songInfo : trackInfos) { 
			JamendoMediaInfo info = new JamendoMediaInfo(songInfo.id, songInfo.name, albumInfo.name, artistInfo.name, trackNumber);
			// Each found track is reported to the monitor by its display label.
			monitor.subTask("Found " + new EvolutionPlayerLabelProvider().getText(info));
			result.add(info);
			trackNumber++;
		}
	}

	public boolean isFreeDownload(DownloadableMedia source) {
		return source instanceof JamendoMediaInfo;
	}
	
}
