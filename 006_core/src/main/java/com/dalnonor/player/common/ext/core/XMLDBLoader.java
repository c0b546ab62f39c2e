/*
 * Downloads the resource at the configured URL into a temporary .zip file in a local folder,
 * reporting each chunk's byte count to a progress monitor, then has the subclass open that file
 * and parses the result into a DB with the subclass's parser. The subclass hooks are called in the
 * order openStream, createParser, closeStream, and closeStream runs whenever openStream returned,
 * even if parsing fails.
 */
package com.dalnonor.player.common.ext.core;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXException;

public abstract class XMLDBLoader {

	private static String DB_DOWNLOAD_FOLDER = "./dbs/";

	private final URL fUrl;
	private final String fTitle;
	private final Random fRandom;

	public XMLDBLoader(URL url, String title) {
		fUrl = url;
		fTitle = title;
		fRandom = new Random();
	}

	protected abstract XMLDBParser createParser();

	protected abstract InputStream openStream(File file) throws IOException;

	protected abstract void closeStream() throws IOException;

	public DB load(IProgressMonitor monitor) throws IOException {
		// Make the DB download folder if it doesn't exist
		File dbFolder = new File(DB_DOWNLOAD_FOLDER);
		if (!dbFolder.exists()) {
			dbFolder.mkdir();
		}
		URLConnection connection = fUrl.openConnection();
		// The content length sizes the monitor task, and worked() later adds the bytes actually
		// read.
		monitor.beginTask(fTitle, connection.getContentLength());

		InputStream stream = fUrl.openStream();
		File tempFile = File.createTempFile(
			"downloading-" + Math.abs(fRandom.nextInt()) , ".zip", dbFolder);
		// The outer finally also deletes this file; deleteOnExit covers the case where that delete
		// does not happen.
		tempFile.deleteOnExit();

		try {
			DataOutputStream tempOut = new DataOutputStream(
				new FileOutputStream(tempFile));
			try {
				byte[] buffer = new byte[1024];
				int read;
				// A read can return 0 without the stream having ended, so only -1 ends the loop
				// and only positive counts are written.
				do {
					read = stream.read(buffer);
					if (read > 0) {
						tempOut.write(buffer, 0, read);
						monitor.worked(read);
					}
				} while (read != -1);
				tempOut.flush();
			} finally {
				stream.close();
				tempOut.close();
			}
			InputStream inputStream = openStream(tempFile);
			try {
				return createParser().parse(new BufferedInputStream(
					inputStream));
			} catch (final ParserConfigurationException e) {
				// Parser setup and XML errors are rethrown as IOException that carries only their
				// message.
				throw new IOException(e.getLocalizedMessage());
			} catch (final SAXException e) {
				throw new IOException(e.getLocalizedMessage());
			} finally {
				closeStream();
			}
		} finally {
			tempFile.delete();
		}
	}
}
