/*
 * Fetches a URL with a time limit. The run method opens the stream on a helper thread, polls until
 * it appears, then hands a buffered stream to the subclass's readStream and closes it afterwards.
 * A failure to open is rethrown, and no stream after the retries gives a timeout IOException.
 */
package com.dalnonor.player.jamendo.common;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class URLReader {
	
	private final URL fUrl;

	protected abstract String getTaskName();
	
	protected abstract void readStream(InputStream in) throws IOException;
	
	public URLReader(URL url) {
		fUrl = url;
	}

	public void run() throws IOException {
		// Counting down from 200 to -1 gives 201 polls of 100 ms, about 20 seconds.
		int retriesLeft = 200;
		OpenStreamThread openStreamThread = new OpenStreamThread(fUrl);
		openStreamThread.start();
		
		// Poll every 100 ms until the stream is opened, opening fails, or the retries run out
		do {
		    if (openStreamThread.getStream() != null) {
				BufferedInputStream in = new BufferedInputStream(openStreamThread.getStream());
				try {
					readStream(in);
				} finally {
					try {
					    in.close();
					} catch (IOException ex) {}
				}
				return;
		    } else {
		    	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
		    }
		    // Checked only on passes where no stream was available yet.
		    if (openStreamThread.getException() != null) {
		    	throw openStreamThread.getException();
		    }
		    retriesLeft--;
		} while (retriesLeft >= 0);
		throw new IOException("Time out connecting to " + fUrl.getHost());
	}
	
	private static final class OpenStreamThread extends Thread {
		private final URL fUrl;
		/**
		 * Volatile so the polling thread sees the values the opener thread writes.
		 */
		private volatile InputStream fStream;
		private volatile IOException fException;

		public OpenStreamThread(URL url) {
			fUrl = url;
		}

		public void run() {
			try {
				fStream = fUrl.openStream();
			} catch (IOException e) {
				fException = e;
			}
		}

		public InputStream getStream() {
			return fStream;
		}

		public IOException getException() {
			return fException;
		}
	}
}
