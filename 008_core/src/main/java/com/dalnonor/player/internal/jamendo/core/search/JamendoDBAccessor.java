/*
 * Hands out the search database, loading the newest jamendoDB-time.db file from the DB directory
 * and caching it until a newer file appears. Older files are removed once a newer file loads, and
 * if no file in the directory loads, a copy bundled with the plugin is used. getSynchronizing adds
 * a weekly refresh by scheduling a JamendoDBDownloadJob, whose stored file the next lookup picks
 * up.
 */
package com.dalnonor.player.internal.jamendo.core.search;

import com.dalnonor.player.internal.jamendo.core.JamendoCorePlugin;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;

public class JamendoDBAccessor {
	private static JamendoDBAccessor fgDefault;

	/**
	 * Serializes loading and the replacement of fCurrent.
	 */
	private final Object DB_LOCK = new Object();

	/**
	 * Guards creation of the download job, so concurrent callers cannot both create one.
	 */
	private final Object DOWNLOAD_LOCK = new Object();

	private Job fDownloadJob;

	private JamendoDB fCurrent;

	public static JamendoDBAccessor getDefault() {
		if (fgDefault == null) {
			fgDefault = new JamendoDBAccessor();
		}
		return fgDefault;
	}

	public JamendoDB getSynchronizing() {
		JamendoDB db = getUnsynchronized();
		// 604800000 ms is 7 × 24 × 3600 × 1000. A DB built eight days earlier is 691200000 ms old
		// and triggers the job.
		if (System.currentTimeMillis() - db.getTime() > 604800000L) { // seven days in ms
			synchronized (DOWNLOAD_LOCK) {
				if (fDownloadJob == null) {
					fDownloadJob = new JamendoDBDownloadJob();
					fDownloadJob.schedule();
				}
			}
		}
		return db;
	}

	public JamendoDB getUnsynchronized() {
		synchronized (DB_LOCK) {
			File[] files = getFiles();
			if (files.length > 0) {
				long timeMs = getTimeMs(files[0]);
				// The cache is kept only when the time read from its file equals the time in the
				// newest file name; the download job uses one value for both.
				if (fCurrent != null && fCurrent.getTime() == timeMs) {
					return fCurrent;
				}
				fCurrent = null;
				int i = 0;
				while (i < files.length && fCurrent == null) {
					JamendoDB db = new JamendoDB();
					File file = files[i];
					try {
						db.load(file);
						fCurrent = db;
					} catch (IOException e) {
						// A file that fails to load is deleted, and the next older file is tried.
						file.delete();
					}
					i++;
				}
				// Remove all "old" files
				while (i < files.length) {
					if (!files[i].delete()) {
						// A file that cannot be deleted now is deleted when the JVM exits.
						files[i].deleteOnExit();
					}
					i++;
				}
			}
			if (fCurrent == null) {
				try {
					JamendoDB db = new JamendoDB();
					// Reached when the directory is missing or empty, or when every file failed to
					// load; if this bundled copy fails too, the error is logged and null is
					// returned.
					db.load(JamendoCorePlugin.getDefault().getFileInPlugin(new Path("./db/jamendoDB-0.db"))); //$NON-NLS-1$
					fCurrent = db;
				} catch (IOException e) {
					// should not happen
					JamendoCorePlugin.log(e);
				} catch (CoreException e) {
					// should not happen
					JamendoCorePlugin.log(e);
				}
			}
			return fCurrent;
		}
	}


	private static File[] getFiles() {
		final File dbLoc = new File(JamendoUtils.DB_LOCATION);
		if (!dbLoc.exists())
			return new File[0];
		else {
			File[] files = dbLoc.listFiles(new FileFilter() {
				public boolean accept(File file) {
					String name = file.getName();
					if (name.startsWith("jamendoDB-") && name.endsWith(".db")) { //$NON-NLS-1$ //$NON-NLS-2$
						return true;
					} else {
						return false;
					}
				}
			});
			// Newest first
			Arrays.sort(files, new Comparator<File>() {
				public int compare(File f1, File f2) {
					// The arguments are swapped so that larger times sort first, which makes
					// files[0] the newest.
					return Long.compare(getTimeMs(f2), getTimeMs(f1));
				}
			});
			return files;
		}
	}

	private static long getTimeMs(File file) {
		String name = file.getName();
		// Strips the prefix and suffix, so jamendoDB-1500.db gives 1500.
		name = name.substring("jamendoDB-".length(), name.length() - ".db".length()); //$NON-NLS-1$ //$NON-NLS-2$
		return Long.valueOf(name);
	}
}
