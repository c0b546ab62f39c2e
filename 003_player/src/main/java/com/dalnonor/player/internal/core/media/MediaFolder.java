/*
 * Keeps a download folder in order: organize gathers the library's medias that lie inside it,
 * moves the ones at its top level into artist/album subfolders, deletes medias scored VERY_BAD,
 * deletes more by score and age until the counted size fits the limit, then removes empty
 * subfolders. The Library supplies the medias and is told of each move through replaceFile and of
 * each deletion through removeRoot. The score board is only read.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.PathUtils;
import com.dalnonor.player.internal.core.Trace;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import org.eclipse.core.runtime.Assert;

/**
 * This class maintains the download folder. It moves medias into an artist/album folder structure,
 * deletes medias with 0 points and frees space if the folder gets too large.
 */
public class MediaFolder {
	private final Library fLibrary;
	private final File fFolder;
	private final IWritableScoreBoard fMediaList;

	public MediaFolder(File folder, Library library, IWritableScoreBoard mediaList) {
		fFolder = folder;
		fLibrary = library;
		fMediaList = mediaList;
	}

	/**
	 * Organizes this media folder
	 * For :
	 * 1) Making a proper artist/album folder structure
	 * 2) Deleting all medias with 0 points
	 * 3) Deleting medias until the folder is not larger than maxSize (in MB)
	 * 4) Deleting empty folders
	 */
	public void organize(int maxSize) {

		Trace.trace(Trace.DOWNLOAD_FOLDER,
				"Organizing download folder (max size: " + maxSize + "MB" + " current size: "
						+ getFolderSize(fFolder) + ")");

		// infos takes every existing media anywhere below the folder, and unsorted only those
		// lying directly in it, so a top-level file lands in both lists; both are built before
		// anything is moved.
		ArrayList<LocalMediaInfo> infos = new ArrayList<LocalMediaInfo>();
		ArrayList<LocalMediaInfo> unsorted = new ArrayList<LocalMediaInfo>();
		for (LocalMediaInfo info : fLibrary.getMedias()) {
			File file = info.getFile();
			if (file.getParentFile().equals(fFolder) && file.exists()) {
				unsorted.add(info);
			}
			if (hasParent(file, fFolder) && file.exists()) {
				infos.add(info);
			}
		}

		sortByArtist(unsorted);
		// deleteZeros runs before freeSpace, so the size that freeSpace measures already excludes
		// the VERY_BAD files just removed.
		deleteZeros(infos);
		freeSpace(infos, maxSize);

		// Only subdirectories are visited, so the download folder itself is never deleted, even
		// when empty.
		for (File file : fFolder.listFiles()) {
			if (file.isDirectory()) {
				deleteEmptyFolders(file);
			}
		}

		Trace.trace(Trace.DOWNLOAD_FOLDER,
				"Organizing download folder finished (current size: " + getFolderSize(fFolder) + ")");
	}

	/**
	 * Cleans up medias if this folder is larger then maxSize.
	 */
	private void freeSpace(final ArrayList<LocalMediaInfo> infos, int maxSize) {
		// Size is in whole megabytes, truncated: 1,572,864,000 bytes is 1500 MB, so with maxSize
		// 1000 deletion starts, while a size exactly equal to maxSize returns at once.
		int size = (int) (getFolderSize(fFolder) / (1024 * 1024));
		if (size <= maxSize) {
			return;
		}
		// Medias listed by getDownloadedMedias are skipped below and are never deleted to make
		// space.
		final HashSet<MediaId> downloads = new HashSet<MediaId>();
		for (final MediaId downloadId : fLibrary.getDownloadedMedias()) {
			downloads.add(downloadId);
		}
		// null stands for medias without a score
		IScoreBoard.Score[] scores =
			new IScoreBoard.Score[] { IScoreBoard.Score.VERY_BAD, IScoreBoard.Score.BAD, null,
			IScoreBoard.Score.MEDIUM, IScoreBoard.Score.GOOD, IScoreBoard.Score.VERY_GOOD };
		// Scores are tried from worst to best, with unscored medias between BAD and MEDIUM;
		// VERY_BAD files already removed by deleteZeros make delete return false and are passed
		// over.
		for (IScoreBoard.Score score : scores) {
			LocalMediaInfo[] medias = getMediasWithScore(infos, score);
			// Within one score, the file with the oldest lastModified time goes first.
			Arrays.sort(medias, new Comparator<LocalMediaInfo>() {

				@Override
				public int compare(LocalMediaInfo o1, LocalMediaInfo o2) {
					return Long.compare(o1.getFile().lastModified(), o2.getFile().lastModified());
				};
			});

			for (int i = 0; i < medias.length; i++) {
				if (!downloads.contains(medias[i].getId())) {
					File file = medias[i].getFile();
					long fileLength = file.length();
					if (file.delete()) {
						fLibrary.removeRoot(file);
						// The running size drops by the file's length in whole MB, so a 3.5 MB
						// file counts as 3 and a file under 1 MB as 0; the running value can
						// therefore stay above the folder's real size.
						size -= fileLength / (1024 * 1024);
						Trace.trace(Trace.DOWNLOAD_FOLDER, "Deleted file " + file.getAbsolutePath()
								+ " to make space " + size);

						// Returns once the estimate reaches the limit; if every score is exhausted
						// the folder stays over it.
						if (size <= maxSize) {
							return;
						}
					}
				}
			}

		}

	}

	/**
	 * Deletes each media scored VERY_BAD and removes it from the library; its entry stays in
	 * infos, and a file whose delete fails is left untouched.
	 */
	private void deleteZeros(ArrayList<LocalMediaInfo> infos) {
		for (int i = 0, size = infos.size(); i < size; i++) {
			LocalMediaInfo info = infos.get(i);
			if (fMediaList.getScore(info.getId()) == IScoreBoard.Score.VERY_BAD) {
				File file = info.getFile();
				if (file.delete()) {
					Trace.trace(Trace.DOWNLOAD_FOLDER, "Deleted file " + file.getAbsolutePath()
							+ " it has 0 points");
					fLibrary.removeRoot(file);
				}
			}
		}
	}

	/**
	 * Deletes the folder if it has no entries at all, otherwise recurses into its subdirectories;
	 * a folder holding any plain file is kept.
	 */
	private void deleteEmptyFolders(File folder) {
		File[] files = folder.listFiles();
		if (files.length == 0) {
			Trace.trace(Trace.DOWNLOAD_FOLDER, "Deleted empty folder " + folder.getAbsolutePath());
			folder.delete();
			return;
		}

		for (File file : files) {
			if (file.isDirectory())
				deleteEmptyFolders(file);
		}
	}

	/**
	 * File.equals compares paths, so file and parent must be in the same form, both absolute or
	 * both relative, to match.
	 */
	private boolean hasParent(File file, File parent) {
		File fileParent = file.getParentFile();
		while (fileParent != null) {
			if (fileParent.equals(parent)) {
				return true;
			}
			fileParent = fileParent.getParentFile();
		}
		return false;
	}

	/**
	 * Moves each existing media to folder/artistPath/albumPath/fileName and reports the move with
	 * replaceFile; a media whose folder cannot be created or whose rename fails stays where it is.
	 */
	private void sortByArtist(ArrayList<LocalMediaInfo> infos) {
		for (int i = 0, size = infos.size(); i < size; i++) {
			LocalMediaInfo localMediaInfo = infos.get(i);
			File file = localMediaInfo.getFile();
			if (file.exists()) {
				String artistPath = PathUtils.getArtistPath(localMediaInfo);
				File artistDir = new File(fFolder, artistPath);
				if (!artistDir.exists()) {
					// mkdirs creates any missing parents of the artist folder; the album folder
					// later needs only mkdir because its parent exists by then.
					boolean created = artistDir.mkdirs();
					if (!created) {
						continue;
					}
					Assert.isLegal(artistDir.exists());
					Trace.trace(Trace.DOWNLOAD_FOLDER,
							"Created folder " + artistDir.getAbsolutePath());
				}
				String albumPath = PathUtils.getAlbumPath(localMediaInfo);
				File albumDir = new File(artistDir, albumPath);
				if (!albumDir.exists()) {
					boolean created = albumDir.mkdir();
					if (!created) {
						continue;
					}
					Assert.isLegal(albumDir.exists());
					Trace.trace(Trace.DOWNLOAD_FOLDER, "Created folder " + albumDir.getAbsolutePath());
				}
				File dest = new File(albumDir, localMediaInfo.getFile().getName());
				if (file.compareTo(dest) != 0) {
					boolean renamed = file.renameTo(dest);
					if (renamed) {
						Trace.trace(Trace.DOWNLOAD_FOLDER,
								"Renamed file from " + file.getAbsolutePath() + " to "
										+ dest.getAbsolutePath());
						fLibrary.replaceFile(localMediaInfo, file, dest);
					}
				}
			}
		}
	}

	/**
	 * Compares with ==, so passing null collects the medias that have no score.
	 */
	private LocalMediaInfo[] getMediasWithScore(ArrayList<LocalMediaInfo> infos, IScoreBoard.Score score) {
		ArrayList<LocalMediaInfo> result = new ArrayList<LocalMediaInfo>();

		for (int i = 0; i < infos.size(); i++) {
			LocalMediaInfo info = infos.get(i);
			IScoreBoard.Score pt = fMediaList.getScore(info.getId());
			if (pt == score) {
				result.add(info);
			}
		}
		return result.toArray(new LocalMediaInfo[result.size()]);
	}

	/**
	 * Sums only files that MediaInfo.canCreate accepts and recurses into other directories, so the
	 * size limit counts media files alone.
	 */
	private long getFolderSize(File folder) {
		long result = 0;
		for (File file : folder.listFiles()) {
			if (MediaInfo.canCreate(file)) {
				result += file.length();
			} else {
				if (file.isDirectory()) {
					result += getFolderSize(file);
				}
			}
		}
		return result;
	}

}
