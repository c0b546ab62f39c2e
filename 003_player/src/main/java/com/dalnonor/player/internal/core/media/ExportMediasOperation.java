/*
 * Copies a set of local media files into a target folder, creating that folder and its parents
 * first. With the organize option, files go into artist and album subfolders built from a
 * structured view of the medias; otherwise they are copied flat into the target. The rename option
 * builds each file name from media data instead of keeping the source name. Copy failures are
 * logged and collected for getFailedExports, and run clears that list when it starts.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.PathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ExportMediasOperation {

	private final LocalMediaInfo[] fMedias;
	private final File fTarget;
	private final ExportMediasOperationOption fOptions;
	/**
	 * Holds the source files whose copy threw IOException during the last run.
	 */
	private final ArrayList<File> fFailed;


	public static final class ExportMediasOperationOption {

		public final boolean rename;
		public final boolean organize;

		public ExportMediasOperationOption(boolean rename, boolean organize) {
			this.rename = rename;
			this.organize = organize;
		}

	}

	public ExportMediasOperation(LocalMediaInfo[] medias, File target, ExportMediasOperationOption options) {
		fMedias = medias;
		fTarget = target;
		fOptions = options;
		fFailed = new ArrayList<>();
	}

	public File getTarget() {
		return fTarget;
	}

	public File[] getFailedExports() {
		return fFailed.toArray(new File[fFailed.size()]);
	}

	public void run(IProgressMonitor monitor) {
		fFailed.clear();
		create(fTarget);
		if(fOptions.organize) {
			organizedExport(monitor);
		} else {
			unorganizedExport(monitor);
		}
	}

	private void organizedExport(IProgressMonitor monitor) {
		// Wraps the medias in a fixed library so they can be grouped by album and artist.
		final StructuredLibrary slib = new StructuredLibrary(new FixedLibrary(fMedias));
		final Album[] albums = slib.getAlbums(new NullProgressMonitor());
		monitor.beginTask("Copy", albums.length);
		for(int i=0 ; i<albums.length ; i++){
			Album album = albums[i];
			monitor.setTaskName("Copying (" + i + " of " + albums.length + ") '" + album.getAlbumName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			final Artist[] artists = slib.getArtists(album);
			final LocalMediaInfo[] songs = slib.getSongs(album);
			// An album counts as mixed when its artists minus one exceed a third of its songs. For
			// 9 songs the limit is 3, so 5 artists send every song to "Various Artists", while 4
			// artists file each song under its own artist folder.
			if(artists.length-1 > songs.length/3) {
				// Push into Various Artists
				for (LocalMediaInfo media : songs) {
					final File file = media.getFile();
					// A source file that no longer exists is skipped and is not recorded as
					// failed.
					if(file.exists()) {
						exportMedia(media, "Various Artists");
						// Cancel is checked after each copied file, so a cancel inside an album
						// returns before worked is called for it.
						if(monitor.isCanceled()) {
							return;
						}
					}
				}
			} else {
				for (LocalMediaInfo media : songs) {
					final File file = media.getFile();
					if(file.exists()) {
						exportMedia(media, PathUtils.getArtistPath(media));
						if(monitor.isCanceled()) {
							return;
						}
					}
				}
			}
			monitor.worked(1);
			if(monitor.isCanceled()) {
				return;
			}
		}
	}

	private void exportMedia(LocalMediaInfo media, String artistPath) {
		final File file = media.getFile();
		// Creates one folder level per mkdir, which relies on run having created the target. Two
		// medias that map to the same album folder and file name overwrite each other.
		final File artistFile = new File(fTarget, artistPath);
		if(!artistFile.exists()) {
			artistFile.mkdir();
		}
		final String albumPath = PathUtils.getAlbumPath(media);
		final File target = new File(artistFile, albumPath);
		if(!target.exists()) {
			target.mkdir();
		}
		final String fileName = getFileName(media, file);
		try {
			copy(file, new File(target, fileName));
		} catch (IOException e) {
			CorePlugin.log(e);
			fFailed.add(file);
		}
	}

	private void unorganizedExport(IProgressMonitor monitor) {
		monitor.beginTask("Copy", fMedias.length);
		for(int i=0 ; i<fMedias.length ; i++){
			LocalMediaInfo media = fMedias[i];
			final File file = media.getFile();
			if(file.exists()) {
				monitor.setTaskName("Copying (" + i + " of " + fMedias.length + ") '" + file.getName() + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				try {
					final String fileName = getFileName(media, file);
					copy(file, new File(fTarget, fileName));	
				} catch (IOException e) {
					CorePlugin.log(e);
					fFailed.add(file);
				}
			}
			// Progress advances for every media, including those whose file is missing.
			monitor.worked(1);
			if(monitor.isCanceled()) {
				return;
			}
		}
	}

	private String getFileName(LocalMediaInfo media, File file) {
		final String fileName;
		if(fOptions.rename) {
			fileName = PathUtils.getSongFileName(media);
		} else {
			fileName = file.getName();
		}
		return fileName;
	}

	/**
	 * Recurses up to the first folder that exists, so each mkdir finds its parent already in
	 * place.
	 */
	private void create(File folder) {
		if(!folder.exists()) {
			if(folder.getParentFile() != null) {
				create(folder.getParentFile());
			}
			folder.mkdir();
		}
	}

	private void copy(File inputFile, File outputFile) throws IOException {
		int c;
		// Both streams are closed even when opening the output fails. Closing the buffered output
		// stream flushes the bytes it still holds.
		try (final BufferedInputStream in = new BufferedInputStream(new FileInputStream(inputFile));
				final BufferedOutputStream out = new BufferedOutputStream( new FileOutputStream(outputFile))) {
			// Reads and writes one byte per call, and the buffered streams keep this from costing
			// one system call per byte.
			while ((c = in.read()) != -1)
				out.write(c);	
		}
	}
}
