/*
 * Downloads one media file from a URL into artist and album subfolders of a target folder, feeding
 * a progress monitor as bytes arrive. download resolves the target path, copies the stream in
 * 4096-byte chunks, and on success builds a MediaInfo from the written file; on cancel it returns
 * null. A subfolder that cannot be created is skipped, and the file goes into its parent folder
 * instead.
 */
package com.dalnonor.player.core.network;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.PathUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class URLDownload extends Download {
	private final URL fUrl;
	private final File fTargetFolder;

	public URLDownload(MediaInfo media, URL url, File targetFolder) {
		super(media);
		this.fUrl = url;
		this.fTargetFolder = targetFolder;
	}
	
	public LocalMediaInfo download(IProgressMonitor monitor) throws IOException {
		final File target = getTarget(this.fTargetFolder);
		
		this.download(this.fUrl, target, monitor);
		
		// Returns null on cancel, even when the copy finished before the flag was seen.
		if (monitor.isCanceled()) return null;
		
		return MediaInfo.create(target);
	}

	private void download(URL url, File target, IProgressMonitor monitor) throws IOException{
		// Checked before any connection is opened, so a job cancelled while waiting makes no
		// request.
		if (monitor.isCanceled()) return;
		
		URLConnection connection = url.openConnection();

		// Both timeouts are 30 seconds; a stalled connect or read throws SocketTimeoutException,
		// which is an IOException.
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		
		connection.connect();

		int contentLength = connection.getContentLength();
		// beginTask runs before the zero check, so the monitor gets the length even for an empty
		// file; -1 means no length was sent, and copying still goes ahead.
		monitor.beginTask("Downloading", contentLength);

		if (contentLength == 0) {
			throw new IOException("File has no content");
		}
		
		InputStream stream = new BufferedInputStream(connection.getInputStream());
		try {
			// If the target cannot be opened, the outer finally still closes the input stream and
			// calls done.
			DataOutputStream outFile = new DataOutputStream(new FileOutputStream(target));
			boolean complete = false;
			try {
				byte[] buffer = new byte[4096];

				while(true) {
					// Cancel is checked once per 4096-byte chunk; returning here still closes both
					// streams, deletes the partial file and calls monitor.done.
					if (monitor.isCanceled()) return;

					int read = stream.read(buffer);
					
					if (read > 0){
						monitor.worked(read);
						outFile.write(buffer, 0, read);
					}
					
					// read returns -1 at the end of the stream; a read of zero bytes is also taken
					// as the end.
					if (read <= 0) break;
				}
				
				outFile.flush();
				// Set only after the flush, so an IOException from write or flush leaves complete
				// false and the file is deleted.
				complete = true;
			} finally {
				outFile.close();
				// a cancelled or failed download leaves no truncated file behind
				if (!complete) target.delete();
			}
		} finally {
			stream.close();
			
			// done runs on every exit, including errors and cancels.
			monitor.done();
		}
	}
	
	/**
	 * Builds targetFolder/artist/album/fileName. For example, artist A, album B, track 3 and song
	 * Song on remote media give targetFolder/A/B/A - B - 03 - Song.mp3.
	 */
	private File getTarget(File targetFolder) {
		final MediaInfo info = this.getMediaInfo(); 
		
		String artistPath = PathUtils.getArtistPath(info);
		File artistFolder = new File(targetFolder, artistPath);
		// mkdir creates one level only; if it fails, the parent folder is used instead of failing
		// the download.
		if (!artistFolder.exists() && !artistFolder.mkdir()) {
			artistFolder = targetFolder;
			artistPath = "";
		}

		String albumPath = PathUtils.getAlbumPath(info);
		File albumFolder = new File(artistFolder, albumPath);
		if (!albumFolder.exists() && !albumFolder.mkdir()) {
			albumFolder = artistFolder;
			albumPath = "";
		}

		return new File(albumFolder, PathUtils.getSongFileName(info));
	}	
}
