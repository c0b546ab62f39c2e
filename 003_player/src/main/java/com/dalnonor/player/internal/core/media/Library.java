/*
 * Keeps an in-memory index of the media found under a set of root folders, plus a queue of
 * downloaded media. The index is two maps: one from media id to info, and one from file to local
 * info. Adding or removing a root walks its files, either on the caller's thread or in a
 * background Job. Each Job holds one operation and a rule that conflicts with every other library
 * rule, so indexing jobs never run concurrently. Each collection is locked on itself, and
 * listeners are called after a change is stored.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.Trace;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

public class Library implements ILibrary {

	/**
	 * Every instance conflicts with every other instance, so jobs carrying these rules are run one
	 * after another by the job manager.
	 */
	private static final class LibrarySchedulingRule implements ISchedulingRule {

		/**
		 * A rule contains only itself, so no other rule can be nested inside it.
		 */
		public boolean contains(ISchedulingRule rule) {
			if (rule == this)
				return true;
			return false;
		}

		public boolean isConflicting(ISchedulingRule rule) {
			if (rule instanceof LibrarySchedulingRule)
				return true;
			return false;
		}
	}

	/**
	 * One unit of indexing work on a file or folder; the job sums getTicks over its operations to
	 * size the progress bar.
	 */
	private abstract static class LibraryOperation {

		private final File fFile;

		public LibraryOperation(File file) {
			fFile = file;
		}

		public abstract void run(IProgressMonitor monitor);

		/**
		 * Gives one tick per direct entry of a folder, matching the single worked(1) that the
		 * subclasses report per listed entry; for example, a folder with 3 files and 2 subfolders
		 * gives 5 ticks, and a plain file gives 1.
		 */
		public int getTicks() {
			return countFiles(fFile);
		}

		private int countFiles(File file) {
			if (file.isDirectory())
				return file.list().length;
			return 1;
		}
	}

	private final class AddOperation extends LibraryOperation {

		private final File fFile;

		public AddOperation(File file) {
			super(file);
			fFile = file;
		}

		/**
		 * Each direct entry goes to addAll, which recurses and filters by itself, so a whole
		 * subfolder counts as one tick.
		 */
		public void run(IProgressMonitor monitor) {
			File[] files;
			if (fFile.isDirectory())
				files = fFile.listFiles();
			else {
				files = new File[] { fFile };
			}

			for (File file : files) {
				addAll(file);
				monitor.worked(1);
			}
		}

		@Override
		public String toString() {
			return "Add file operation " + fFile.getAbsolutePath();
		}

	}

	private final class RemoveOperation extends LibraryOperation {

		private final File fFile;

		public RemoveOperation(File file) {
			super(file);
			fFile = file;
		}

		/**
		 * Each direct entry goes to removeAll, so one tick covers a whole subtree.
		 */
		public void run(IProgressMonitor monitor) {
			File[] files;
			if (fFile.isDirectory())
				files = fFile.listFiles();
			else {
				files = new File[] { fFile };
			}

			for (File file : files) {
				removeAll(file);
				monitor.worked(1);
			}
		}

		@Override
		public String toString() {
			return "Remove file operation " + fFile.getAbsolutePath();
		}

	}

	/**
	 * Runs its operations in order under a single progress task, and belongs to this library's job
	 * family.
	 */
	private final class IndexerJob extends Job {

		private final LibraryOperation[] fOperations;

		public IndexerJob(LibraryOperation[] operations) {
			super("Indexing Library");
			fOperations = operations;
		}

		protected IStatus run(IProgressMonitor monitor) {
			Trace.trace(Trace.LIBRARY, "Indexer Job runs");
			int count = 0;
			for (LibraryOperation op : fOperations)
				count += op.getTicks();
			monitor.beginTask("Indexing Medias", count);
			// Each operation runs in SafeRunner, so an exception is logged and the later
			// operations still run; the job reports OK either way.
			for (final LibraryOperation operation : fOperations) {
				SafeRunner.run(new ISafeRunnable() {

					public void handleException(Throwable exception) {
						CorePlugin.log(exception);
					}

					public void run() throws Exception {
						operation.run(monitor);
					}

				});
			}
			Trace.trace(Trace.LIBRARY, "Indexer Job ends");
			return Status.OK_STATUS;
		}

		@Override
		public boolean belongsTo(Object family) {
			// Lets callers wait for or cancel all indexing of this library through the job
			// manager's family methods.
			if (family == Library.this)
				return true;
			return false;
		}
	}

	private final class MediaIndexerCollector extends Thread {

		public MediaIndexerCollector() {
		}

		/**
		 * Each call schedules a new job holding just this one operation, at the low DECORATE
		 * priority and with its own conflicting rule.
		 */
		public void addOperation(LibraryOperation operation) {
			IndexerJob job = new IndexerJob(new LibraryOperation[] { operation });
			job.setRule(new LibrarySchedulingRule());
			job.setPriority(Job.DECORATE);
			job.schedule();
			Trace.trace(Trace.LIBRARY, "Adding operation " + operation.toString());
		}
	}

	private final ArrayList<File> fRoots;

	/**
	 * Maps id to info and may hold non-local media given to addMedia.
	 */
	private final HashMap<MediaId, MediaInfo> fMediaTable;

	/**
	 * Holds local files only; isEmpty and getLocalMediaSize read this map, not the media table.
	 */
	private final HashMap<File, LocalMediaInfo> fFileTable;

	/**
	 * Ids of downloaded media, oldest first, consumed by removeDownloadeMedias.
	 */
	private final LinkedList<MediaId> fIncomming;

	private final ListenerList fListeners;

	/**
	 * When true, roots are indexed and removed synchronously on the caller's thread.
	 */
	private final boolean fBlocking;

	private final MediaIndexerCollector fIndexer;

	public Library(boolean block) {
		fBlocking = block;
		fRoots = new ArrayList<File>();
		fMediaTable = new HashMap<MediaId, MediaInfo>();
		fFileTable = new HashMap<File, LocalMediaInfo>();
		fIncomming = new LinkedList<MediaId>();
		fListeners = new ListenerList();
		fIndexer = new MediaIndexerCollector();
	}

	/**
	 * A root that is already present (by File.equals) is ignored; indexing runs after the lock is
	 * released.
	 */
	public void addRoot(File file) {
		synchronized (fRoots) {
			if (fRoots.contains(file))
				return;
			fRoots.add(file);
		}
		indexRoot(file);
	}

	/**
	 * Listeners hear rootAdded right after the work is scheduled, so in non-blocking mode this can
	 * come before any media of the root are indexed.
	 */
	public void indexRoot(File file) {
		if (fBlocking)
			addAll(file);
		else
			fIndexer.addOperation(new AddOperation(file));
		for (final Object listener : fListeners.getListeners())
			((LibraryListener) listener).rootAdded(file);
	}

	/**
	 * A new info is built from the target file; the source entry leaves the file table, and the
	 * entry under the new id is replaced. Listeners are told that the prior entry under that id
	 * was removed, then that the new one was added.
	 */
	public void replaceFile(LocalMediaInfo local, File from, File to) {
		LocalMediaInfo info = MediaInfo.create(to);
		MediaInfo old = null;

		synchronized (fFileTable) {
			fFileTable.remove(from);
			fFileTable.put(to, info);
		}

		synchronized (fMediaTable) {
			old = fMediaTable.get(info.getId());
			fMediaTable.put(info.getId(), info);
		}

		for (final Object listener : fListeners.getListeners()) {
			((LibraryListener) listener).mediaRemoved(old);
			((LibraryListener) listener).mediaAdded(info);
		}

	}

	/**
	 * The root leaves the list even if it was not there; its files are then removed inline or by a
	 * job, as in indexRoot.
	 */
	public void removeRoot(File file) {
		synchronized (fRoots) {
			fRoots.remove(file);
		}
		if (fBlocking)
			removeAll(file);
		else
			fIndexer.addOperation(new RemoveOperation(file));
		for (final Object listener : fListeners.getListeners())
			((LibraryListener) listener).rootRemoved(file);
	}

	public File[] getRoots() {
		synchronized (fRoots) {
			return fRoots.toArray(new File[fRoots.size()]);
		}
	}

	public boolean isEmpty() {
		synchronized (fFileTable) {
			return fFileTable.isEmpty();
		}
	}

	/**
	 * Returns a new array, so later changes to the table do not show in it.
	 */
	public MediaInfo[] getAllInfos() {
		synchronized (fMediaTable) {
			if (fMediaTable.isEmpty())
				return new MediaInfo[0];
			Collection<MediaInfo> values = fMediaTable.values();
			return values.toArray(new MediaInfo[values.size()]);
		}
	}

	public int getLocalMediaSize() {
		synchronized (fFileTable) {
			return fFileTable.size();
		}
	}

	public LocalMediaInfo[] getMedias() {
		synchronized (fFileTable) {
			if (fFileTable.isEmpty())
				return new LocalMediaInfo[0];
			Collection<LocalMediaInfo> values = fFileTable.values();
			return values.toArray(new LocalMediaInfo[values.size()]);
		}
	}

	/**
	 * The files are read from the stored infos rather than from the map keys.
	 */
	public File[] getAllFiles() {
		synchronized (fFileTable) {
			if (fFileTable.isEmpty())
				return new File[0];
			Collection<LocalMediaInfo> values = fFileTable.values();
			File[] result = new File[values.size()];
			int i = 0;
			for (LocalMediaInfo info : values) {
				result[i] = info.getFile();
				++i;
			}
			return result;
		}
	}

	public MediaInfo getMedia(MediaId id) {
		synchronized (fMediaTable) {
			return fMediaTable.get(id);
		}
	}

	/**
	 * An existing local entry is never replaced, not even by another local info; any other entry
	 * is overwritten. Local infos always go into the file table, and listeners are told in every
	 * case.
	 */
	public void addMedia(MediaInfo info) {
		synchronized (fMediaTable) {
			if (!fMediaTable.containsKey(info.getId())
					|| !(fMediaTable.get(info.getId()) instanceof LocalMediaInfo)) {
				fMediaTable.put(info.getId(), info);
			}
		}
		if (info instanceof LocalMediaInfo) {
			LocalMediaInfo localMediaInfo = (LocalMediaInfo) info;
			synchronized (fFileTable) {
				fFileTable.put(localMediaInfo.getFile(), localMediaInfo);
			}
		}

		for (final Object listener : fListeners.getListeners())
			((LibraryListener) listener).mediaAdded(info);
	}

	public void addDownloadedMedia(LocalMediaInfo info) {
		// The downloaded file must exist, otherwise Assert.isLegal throws before anything is
		// stored.
		Assert.isLegal(info.getFile().exists());
		addMedia(info);
		synchronized (fIncomming) {
			fIncomming.add(info.getId());
		}

		for (Object listener : fListeners.getListeners()) {
			((LibraryListener) listener).fileDownloaded(info);
		}
	}

	public MediaId[] getDownloadedMedias() {
		synchronized (fIncomming) {
			return fIncomming.toArray(new MediaId[fIncomming.size()]);
		}
	}

	/**
	 * Pops the oldest downloaded id and returns null if the queue is empty; the lookup can also
	 * give null if that media has since left the table.
	 */
	public LocalMediaInfo removeDownloadeMedias() {
		synchronized (fIncomming) {
			if (fIncomming.size() == 0)
				return null;
			MediaId first = fIncomming.removeFirst();
			return (LocalMediaInfo) getMedia(first);
		}
	}

	public void addLibraryListener(LibraryListener listener) {
		fListeners.add(listener);
	}

	public void removeLibraryListener(LibraryListener listener) {
		fListeners.remove(listener);
	}

	/**
	 * Paths that do not exist are skipped. For a folder, subfolders and the files MediaInfo
	 * accepts are visited recursively, each in SafeRunner so one failing child does not stop its
	 * siblings. A file already in the file table is not parsed again, and a parse failure is
	 * logged and skipped.
	 */
	private void addAll(final File file) {
		if (!file.exists())
			return;

		if (file.isDirectory()) {
			File[] children = file.listFiles(new FileFilter() {

				public boolean accept(File pathname) {
					if (pathname.isDirectory())
						return true;
					return MediaInfo.canCreate(pathname);
				}
			});

			for (final File element : children) {
				SafeRunner.run(new ISafeRunnable() {

					public void handleException(Throwable exception) {
						CorePlugin.log(exception);
					}

					public void run() throws Exception {
						addAll(element);
					}
				});
			}
			return;
		}

		boolean indexed;
		synchronized (fFileTable) {
			indexed = fFileTable.containsKey(file);
		}
		if (MediaInfo.canCreate(file) && !indexed) {

			LocalMediaInfo info;
			try {
				info = MediaInfo.create(file);
			} catch (Exception e) {
				CorePlugin.logInfo("Could not load file " + file.getAbsolutePath() + " reason follows ");
				CorePlugin.log(e);
				return;
			}

			Trace.trace(Trace.LIBRARY, "Adding " + file.getAbsolutePath());

			// Unlike addMedia, this overwrites any entry with the same id.
			synchronized (fMediaTable) {
				fMediaTable.put(info.getId(), info);
			}

			synchronized (fFileTable) {
				fFileTable.put(file, info);
			}

			for (final Object listener : fListeners.getListeners()) {
				((LibraryListener) listener).mediaAdded(info);
			}

			return;
		}
	}

	/**
	 * Recurses into folders; for a folder that no longer exists, the indexed files below it are
	 * removed. Files that are not in the file table are ignored.
	 */
	private void removeAll(File file) {

		if (file.isDirectory()) {
			File[] children = file.listFiles();
			for (File element : children) {
				removeAll(element);
			}
			return;
		}

		LocalMediaInfo info;
		synchronized (fFileTable) {
			info = fFileTable.get(file);
		}
		// A path that is neither indexed nor on disk is treated as a deleted folder, and every
		// indexed file under it is removed. Path.startsWith compares whole name parts, so /music/a
		// matches /music/a/x.mp3 but not /music/ab.mp3. The keys are copied first because the
		// recursive calls change the table.
		if (info == null && !file.exists()) {
			File[] indexed;
			synchronized (fFileTable) {
				indexed = fFileTable.keySet().toArray(new File[fFileTable.size()]);
			}
			for (File element : indexed) {
				if (element.toPath().startsWith(file.toPath()))
					removeAll(element);
			}
		}
		if (info != null) {

			// The media entry is dropped before the file entry, and listeners are told only after
			// both are gone.
			synchronized (fMediaTable) {
				fMediaTable.remove(info.getId());
			}

			Trace.trace(Trace.LIBRARY, "Removing " + file.getAbsolutePath());

			synchronized (fFileTable) {
				fFileTable.remove(file);
			}

			for (final Object listener : fListeners.getListeners()) {
				((LibraryListener) listener).mediaRemoved(info);
			}

			return;
		}
	}
}
