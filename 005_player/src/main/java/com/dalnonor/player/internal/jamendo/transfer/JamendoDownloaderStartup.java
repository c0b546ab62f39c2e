package com.dalnonor.player.internal.jamendo.transfer;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.internal.jamendo.JamendoPlugin;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;
import com.dalnonor.player.internal.jamendo.core.search.JamendoArtist;
import com.dalnonor.player.internal.jamendo.preferences.JamendoPreferences;
import com.dalnonor.player.internal.jamendo.preferences.JamendoPreferences.JamendoPreference;
import com.dalnonor.player.internal.jamendo.search.JamendoArtistSearchMatch;

import java.util.Random;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.ui.IStartup;

/**
 * While auto-download is enabled, fetches one random Jamendo song every 15 minutes, as the
 * Melrobex downloader does.
 */
public class JamendoDownloaderStartup implements IStartup {

	public void earlyStartup() {
		new Thread() {
			private final Random fRandom = new Random();

			public void run() {
				while (true) {
					SafeRunner.run(new ISafeRunnable() {
						public void run() throws Exception {
							do {
								sleep(60 * 15 * 1000);
							} while (!JamendoPreferences.isEnabled(JamendoPreference.AUTO_DOWNLOAD));
							while (EvolutionPlayerCore.getDownloadManager().getDownloadCount() > 0) {
								sleep(60 * 1000);
							}
							JamendoArtist[] artists = JamendoUtils.getDB(true).getArtists();
							if (artists.length <= 0)
								return;
							DownloadableMedia[] medias = new JamendoArtistSearchMatch(artists[fRandom.nextInt(artists.length)], null).getMedias(new NullProgressMonitor());
							if (medias.length <= 0)
								return;
							DownloadableMedia[] media = { medias[fRandom.nextInt(medias.length)] };
							EvolutionPlayerCore.getDownloadManager().addDownload(new JamendoMusicLoader().dowload(media)[0]);
						}

						public void handleException(Throwable exception) {
							JamendoPlugin.log(exception);
						}
					});
				}
			}
		}.start();
	}
}
