/*
 * Sets up the main player window and, the first time the player starts, fills the library.
 * preWindowOpen sets a 425×625 window with no cool bar, status line or perspective bar but with a
 * progress indicator. postWindowOpen checks the first-start preference twice: once to start a
 * background download thread and once inside a UI-thread runnable that clears the flag and shows a
 * setup dialog. The thread checks the flag right away, before the queued runnable can run, so both
 * see it set.
 */
package com.dalnonor.player.internal.ui;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.search.IStringSearchPattern;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.internal.core.search.SearchProviderRegistry;
import com.dalnonor.player.internal.ui.dialogs.StartupConfigureDialog;
import com.dalnonor.player.internal.ui.preferences.EvolutionPlayerPreferencesAccess;
import com.dalnonor.player.ui.EvolutionPlayerUI;

import java.util.Random;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(
			IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(
			IActionBarConfigurer configurer) {
		// Each window gets its own action bar advisor, and so its own set of actions.
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setInitialSize(new Point(425, 625));
		configurer.setShowCoolBar(false);
		configurer.setShowStatusLine(false);
		configurer.setShowProgressIndicator(true);
		configurer.setShowPerspectiveBar(false);
	}

	public void postWindowOpen() {
		super.postWindowOpen();
		
		if (EvolutionPlayerPreferencesAccess.isEnabled("com.dalnonor.player.first_start")) {
			// forceDownload sleeps 15 seconds between rounds, so it runs on its own thread to keep
			// the UI thread free.
			Thread t = new Thread() {
				public void run() {
					forceDownload();
				}
			};
			t.start();
		}
		
		
		// Runs on the UI thread after postWindowOpen returns; the flag is cleared before the
		// dialog opens so the dialog is shown only once.
		DisplayUtils.asyncExec(new Runnable() {
			public void run() {
				if (EvolutionPlayerPreferencesAccess.isEnabled("com.dalnonor.player.first_start")) {
					EvolutionPlayerPreferencesAccess.setEnabled("com.dalnonor.player.first_start", false);
					StartupConfigureDialog dialog = new StartupConfigureDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
					// A blocking open makes the library check below wait until the dialog has
					// closed.
					dialog.setBlockOnOpen(true);
					dialog.open();
					// Playback starts only if the library has at least one media after setup.
					if (EvolutionPlayerCore.getLibrary().getMedias().length > 0) {
						EvolutionPlayerUI.getMusicPlayerController().next();
					}
				}
			}
		});
	}

	/**
	 * Tries up to 50 rounds and stops once the library holds two or more medias; each round picks
	 * a random search match and a random media from it, then queues its download. Every round ends
	 * with a 15 second sleep, so with no success it takes at least 50 × 15 s = 750 s before it
	 * gives up.
	 */
	private void forceDownload() {
		Random random = new Random();
		int tries = 50;
		
		while (tries > 0 && EvolutionPlayerCore.getLibrary()
				.getMedias().length < 2) {
			SearchMatch match = getRandomSearchMatch();
			if (match != null) {
				DownloadableMedia[] medias = match.getMedias(new NullProgressMonitor());
				if (medias.length > 0) {
					// A one-element array, so the loader is asked for a single download and
					// dowloads[0] is that download.
					DownloadableMedia[] array = { medias[random.nextInt(medias.length)] };
					Download[] dowloads = match.getMusicLoader()
							.dowload(array);
					// Checked again because the library may have grown while the search and loader
					// calls ran; if it already has two, the new download is not queued and the
					// loop ends.
					if (EvolutionPlayerCore.getLibrary()
							.getMedias().length < 2) {
						EvolutionPlayerCore.getDownloadManager().addDownload(
								dowloads[0]);
					} else {
						break;
					}
				}
			}
			
			// An interrupt only cuts the wait short; the loop goes on and counts down tries as
			// usual.
			try {
				Thread.sleep(15000);
			} catch (InterruptedException e) {
			}
			
			tries--;
		}
	}

	/**
	 * Searches every artist with the pattern "*", using only the provider registered under the
	 * given id; it returns one of that provider's matches at random, or null if the provider is
	 * missing, cannot handle the pattern, or finds nothing.
	 */
	private SearchMatch getRandomSearchMatch() {
		IStringSearchPattern pattern = new IStringSearchPattern() {
			public String getPattern() {
				return "*";
			}

			public SearchType getType() {
				return SearchType.ARTIST;
			}
			
		};
		
		Random random = new Random();
		for (SearchProviderRegistry.SearchProviderDescription desc: SearchProviderRegistry.getDefault().getSearchProviders()) {
			if ("com.dalnonor.player.jamendo.searchProvider".equals(desc.getId())) {
				SearchProvider provider = desc.getProvider();
				if (provider.canHandle(pattern)) {
					SearchMatch[] matches = provider.search(pattern, new NullProgressMonitor());
					if (matches.length > 0) {
						return (matches[random.nextInt(matches.length)]);
					}
				}
			}
		}
		
		return null;
	}

}
