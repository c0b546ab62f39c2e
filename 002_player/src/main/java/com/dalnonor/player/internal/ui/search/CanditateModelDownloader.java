/*
 * Downloads the candidates marked for download in a SelectDownloadsDialog model, grouped by their
 * MusicLoader. For each loader, the media are sorted by album and track, turned into Download
 * objects by the loader, and passed to runDownloads. Unless the background preference is set,
 * runDownloads first works through the list in a cancellable progress dialog, then hands any
 * remaining downloads to the core download manager and follows their completion with a listener.
 * Media finished in the dialog are added to the core library. Failed downloads lead to a question
 * on the shell, and a yes runs them again through the same path.
 */
package com.dalnonor.player.internal.ui.search;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.loader.MusicLoader;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.core.network.IDownloadManager;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.network.DownloadManager;
import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.actions.SelectDownloadsDialog;
import com.dalnonor.player.internal.ui.dialogs.BackgroundableProgressDialog;
import com.dalnonor.player.internal.ui.preferences.EvolutionPlayerPreferencesAccess;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("restriction")
public class CanditateModelDownloader {

	/**
	 * Only candidates whose download flag is set are taken from this model; the others are
	 * ignored.
	 */
	private final SelectDownloadsDialog.DownloadCanditateModel fModel;

	/**
	 * @param model
	 *            the download candidates, of which the selected ones are downloaded.
	 * @param shell
	 *            the shell used for toplevel questions if a download has failed.
	 */
	public CanditateModelDownloader(SelectDownloadsDialog.DownloadCanditateModel model, Shell shell) {
		fModel = model;
		fShell = shell;
	}

	/**
	 * Parent for the progress dialog and the retry question; it is passed along again on every
	 * retry.
	 */
	private final Shell fShell;

	/**
	 * Builds a map from loader to its selected media, then runs each loader's batch on its own.
	 * HashMap iteration fixes no order, so loaders are not processed in selection order.
	 */
	public void download() {
		HashMap<MusicLoader, ArrayList<DownloadableMedia>> downloadMap = new HashMap<MusicLoader, ArrayList<DownloadableMedia>>();
		ArrayList<SelectDownloadsDialog.DownloadCanditate> canditates = fModel.getCanditates();
		for (SelectDownloadsDialog.DownloadCanditate canditate : canditates) {
			// A loader gets a list only when at least one of its candidates is selected, so no
			// empty batch reaches download(loader, ...).
			if (canditate.download) {
				ArrayList<DownloadableMedia> infos = downloadMap.get(canditate.loader);
				if (infos == null) {
					infos = new ArrayList<DownloadableMedia>();
					downloadMap.put(canditate.loader, infos);
				}
				infos.add(canditate.info);
			}
		}

		// Nothing selected means no dialog and no listener are created at all.
		if (downloadMap.size() == 0) {
			return;
		}
		Set<Map.Entry<MusicLoader, ArrayList<DownloadableMedia>>> entrySet = downloadMap.entrySet();
		for (Map.Entry<MusicLoader, ArrayList<DownloadableMedia>> entry : entrySet) {
			ArrayList<DownloadableMedia> values = entry.getValue();
			MusicLoader loader = entry.getKey();
			DownloadableMedia[] toDownload = values.toArray(new DownloadableMedia[values.size()]);
			download(loader, toDownload);
		}

	}

	/**
	 * Sorting comes first so the loader receives the media in album and track order. A null result
	 * from createDownloads, caused by a failure or no downloads, ends this batch quietly.
	 */
	private void download(MusicLoader loader, DownloadableMedia[] downloadableMedias) {
		sortByTrackNumber(downloadableMedias);
		Download[] downloads = createDownloads(loader, downloadableMedias);
		if (downloads == null) {
			return;
		}

		runDownloads(fShell, downloads);
	}

	/**
	 * downloadsToGo holds what is still pending, failedDownloads what failed, and result the media
	 * finished inside the dialog. The anonymous runnable and listener share these lists, so the
	 * lists are final.
	 */
	private void runDownloads(final Shell shell, Download[] downloads) {
		final ArrayList<LocalMediaInfo> result = new ArrayList<LocalMediaInfo>();
		final ArrayList<Download> downloadsToGo = new ArrayList<Download>(Arrays.asList(downloads));
		final ArrayList<Download> failedDownloads = new ArrayList<Download>();

		// With the preference off, the downloads are run one by one in the foreground dialog
		// before anything goes to the download manager.
		if (!EvolutionPlayerPreferencesAccess.isEnabled("com.dalnonor.player.download_in_background")) {
			BackgroundableProgressDialog progressDialog = new BackgroundableProgressDialog(shell);
			try {
				progressDialog.run(true, true, new IRunnableWithProgress() {
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						String message;
						if (downloadsToGo.size() > 1) {
							message = "Downloading " + downloadsToGo.size() + " songs";
						} else {
							message = "Downloading one song";
						}
						// Each download gets 100 units of work through its own SubProgressMonitor.
						// With 3 downloads the task totals 300 and each finished download advances
						// it by 100.
						monitor.beginTask(message, downloadsToGo.size() * 100);

						while (!downloadsToGo.isEmpty()) {
							Download download = downloadsToGo.get(0);
							SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, 100);

							subMonitor.subTask("Downloading '" + new EvolutionPlayerLabelProvider().getText(download.getMediaInfo()) + "'");
							LocalMediaInfo media = runDownload(download, subMonitor);
							// On cancel the current download is not removed from downloadsToGo, so
							// it still counts as pending afterwards.
							if (monitor.isCanceled()) {
								return;
							}
							if (media == null) {
								failedDownloads.add(download);
							}

							if (media != null) {
								result.add(media);
							}
							// Removal happens only after the outcome is recorded, so downloadsToGo
							// always holds exactly the downloads not yet attempted.
							downloadsToGo.remove(0);
						}
					}
				});
			} catch (InvocationTargetException e) {
				EvolutionPlayerUIPlugin.log(e);
				return;
			} catch (InterruptedException e) {
				EvolutionPlayerUIPlugin.log(e);
				return;
			}
			// A cancelled dialog drops everything, including media already in result, which are
			// never added to the library.
			if (progressDialog.getReturnCode() == Dialog.CANCEL) {
				return;
			}

			// Choosing to always run in the background in the dialog switches the preference on,
			// so later calls skip the dialog.
			if (progressDialog.isAlwaysRunInBackground()) {
				EvolutionPlayerPreferencesAccess.setEnabled("com.dalnonor.player.download_in_background", true);
			}

			// Every download was attempted and some failed: the successful ones are stored, the
			// user is asked about retrying the failures, and the download manager is not used.
			if (downloadsToGo.size() == 0 && !failedDownloads.isEmpty()) {
				for (LocalMediaInfo media : result) {
					CorePlugin.getDefault().getLibrary().addDownloadedMedia(media);
				}
				retryDownload(failedDownloads.toArray(new Download[failedDownloads.size()]), shell);
				return;
			}

			// Downloads remain after the dialog closed without a cancel, so the earlier failures
			// join them and all are handed to the download manager below.
			if (!downloadsToGo.isEmpty()) {
				downloadsToGo.addAll(failedDownloads);
				failedDownloads.clear();
			}

		}

		for (LocalMediaInfo media : result) {
			CorePlugin.getDefault().getLibrary().addDownloadedMedia(media);
		}

		final DownloadManager downloadManager = CorePlugin.getDefault().getDownloadManager();

		// The listener sees every finished download of the manager but only counts those in
		// downloadsToGo; a FAILED status puts the download into failedDownloads.
		downloadManager.addListener(new DownloadManager.DownloadManagerListener() {
			public void downloadFinished(Download download) {
				if (downloadsToGo.contains(download)) {
					downloadsToGo.remove(download);
					IDownloadManager.TransferStatus status = downloadManager.getStatus(download);
					if (IDownloadManager.TransferStatus.FAILED == status) {
						failedDownloads.add(download);
					}
				}
				// It unregisters itself once nothing is pending, so a later batch does not feed
				// this one's lists.
				if (downloadsToGo.isEmpty()) {
					downloadManager.removeListener(this);
				}
				// The retry question runs through DisplayUtils.asyncExec instead of directly
				// inside the listener callback.
				if (downloadsToGo.isEmpty() && !failedDownloads.isEmpty()) {
					DisplayUtils.asyncExec(new Runnable() {
						public void run() {
							retryDownload(failedDownloads.toArray(new Download[failedDownloads.size()]), shell);
						}
					});
				}
			}
		});

		// Handed over only now that the listener is registered, so no finish event is missed. The
		// listener removes finished downloads from the list, so a copy is walked.
		for (Download download : downloadsToGo.toArray(new Download[downloadsToGo.size()])) {
			EvolutionPlayerCore.getDownloadManager().addDownload(download);
		}

	}

	/**
	 * The message names the song when there is one failure and gives the count otherwise. A yes
	 * starts runDownloads again with the same Download objects.
	 */
	private void retryDownload(final Download[] downloads, final Shell shell) {
		String message;
		if (downloads.length == 1) {
			message = "The download for the song '" + new EvolutionPlayerLabelProvider().getText(downloads[0].getMediaInfo())
					+ "' failed. Do you want to retry the download?";
		} else {
			message = "The download of " + downloads.length + " songs failed. Do you want to retry the download?";
		}

		if (MessageDialog.openQuestion(shell, "Failed downloads", message)) {
			runDownloads(shell, downloads);
		}
	}

	/**
	 * A one-element array carries the result out of the anonymous runnable. If download throws,
	 * SafeRunner logs it and null is returned, which the caller counts as a failure.
	 */
	private LocalMediaInfo runDownload(final Download download, final IProgressMonitor monitor) {
		final LocalMediaInfo[] result = new LocalMediaInfo[1];
		SafeRunner.run(new ISafeRunnable() {
			public void run() throws Exception {
				result[0] = download.download(monitor);
			}

			public void handleException(Throwable exception) {
				EvolutionPlayerUIPlugin.log(exception);
			}
		});
		return result[0];
	}

	/**
	 * The loader call runs under SafeRunner, so an exception is logged and leaves the holder null.
	 */
	private Download[] createDownloads(final MusicLoader loader, final DownloadableMedia[] toDownload) {

		final Download[][] finalDownloads = new Download[1][];

		SafeRunner.run(new ISafeRunnable() {
			public void handleException(Throwable exception) {
				EvolutionPlayerUIPlugin.log(exception);
			}

			public void run() throws Exception {
				finalDownloads[0] = loader.dowload(toDownload);
			}
		});
		// Both null and an empty array turn into null, the single "nothing to do" signal the
		// caller checks.
		if (finalDownloads[0] == null || finalDownloads[0].length == 0) {
			return null;
		}
		return finalDownloads[0];
	}

	/**
	 * Sorts in place by album name, then track number, then song name, using the default Collator
	 * for text.
	 */
	private void sortByTrackNumber(DownloadableMedia[] toDownload) {
		Arrays.sort(toDownload, new Comparator<DownloadableMedia>() {
			public int compare(DownloadableMedia o1, DownloadableMedia o2) {
				if (!o1.getAlbumName().equals(o2.getAlbumName())) {
					return Collator.getInstance().compare(o1.getAlbumName(), o2.getAlbumName());
				}

				int n1 = o1.getTrackNumber();
				int n2 = o2.getTrackNumber();

				// With both numbers known the order is ascending: tracks 3 and 1 give 3 - 1 = 2,
				// so track 1 comes first.
				if (n1 != -1 && n2 != -1) {
					return n1 - n2;
				}
				// A track number of -1 sorts before a known one: if only o1 has a number, it
				// returns 1 and o1 goes after o2.
				if (n1 != -1) {
					return 1;
				}
				if (n2 != -1) {
					return -1;
				}

				String s1 = o1.getSongName();
				String s2 = o2.getSongName();
				// With no track numbers, a null song name on either side makes the two equal, and
				// their order is left as the sort finds it.
				if (s1 != null && s2 != null) {
					return Collator.getInstance().compare(s1, s2);
				}
				return 0;
			}
		});
	}
}
