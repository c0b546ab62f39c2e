package com.dalnonor.player.internal.jamendo;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.MediaInfoBuilder;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.core.network.URLDownload;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;

public class JamendoUIUtils {

	/**
	 * Downloads the track's MP3 stream into the folder and then tags the file with its Jamendo
	 * track id, so the verifier and the artwork can find it again.
	 */
	public static Download createDownload(final String trackId, MediaInfo info, File folder) {
		try {
			return new URLDownload(info, new URL("http://api.jamendo.com/get2/stream/track/redirect/?id=" + trackId + "&streamencoding=mp31"), folder) { //$NON-NLS-1$ //$NON-NLS-2$
				@Override
				public LocalMediaInfo download(IProgressMonitor monitor) throws IOException {
					LocalMediaInfo media = super.download(monitor);
					if (media == null)
						return null;
					return MediaInfoBuilder.createLocalBuilder(media.getFile()).setTag(JamendoUtils.JAMENDO_TRACK_ID, trackId).build();
				}
			};
		} catch (MalformedURLException e) {
			JamendoPlugin.log(e);
			return null;
		}
	}
}
