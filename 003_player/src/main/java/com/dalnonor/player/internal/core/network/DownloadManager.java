/*
 * Queues downloads and runs each on its own thread, with at most MAX_DOWNLOADS active at a time.
 * addDownload records the download in the client, the waiting list and a progress-monitor map. Its
 * thread then waits for a free slot, runs the download, adds any resulting media to the library
 * and records an IOException as a failure. When the thread ends, it clears the download from every
 * collection except the failure map, wakes threads waiting for a slot or in blockDownload, and
 * notifies listeners. Each collection is guarded by its own monitor.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.core.network.IDownloadManager;
import com.dalnonor.player.core.network.TransferProgressMonitor;
import com.dalnonor.player.internal.core.CorePlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;

public class DownloadManager implements IDownloadManager {

    /**
     * Cap on downloads running at once; further download threads wait until a slot frees up.
     */
    protected static final int MAX_DOWNLOADS= 4;
    
    // added to fDownloads iff successfully added to client
    private final ArrayList<Download> fDownloads;
    private final HashMap<Download, TransferProgressMonitor> fMonitors;
    /**
     * Failures stay here after their download has ended, until the same download is added again.
     */
    private final HashMap<Download, IOException> fFailedDownloads;
    private final ArrayList<Download> fActiveDownloads;
    private final ListenerList fDownloadListeners;
    private final Client fClient;

    public static abstract class DownloadManagerListener {
        public abstract void downloadFinished(Download download);
    }
    
    public DownloadManager(Client client) {
        fClient= client;
        fActiveDownloads= new ArrayList<Download>();
        fDownloads= new ArrayList<Download>();
        fMonitors= new HashMap<Download, TransferProgressMonitor>();
        fFailedDownloads= new HashMap<Download, IOException>();
        fDownloadListeners= new ListenerList();
    }

    public int getDownloadCount() {
        synchronized (fDownloads) {
            return fDownloads.size();
        }
    }

    public Download[] getDownloads() {
        synchronized (fDownloads) {
            return fDownloads.toArray(new Download[fDownloads.size()]);
        }
    }

    public TransferProgressMonitor getProgressMonitor(Download download) {
        synchronized (fMonitors) {
            return fMonitors.get(download);
        }
    }

    /**
     * Checks failed, then active, then waiting; a download found in none of them, including one
     * never added, is reported as DONE.
     */
    public TransferStatus getStatus(Download download) {
        synchronized (fFailedDownloads) {
            if (fFailedDownloads.containsKey(download)) {
                return IDownloadManager.TransferStatus.FAILED;
            }
        }
        synchronized (fActiveDownloads) {
            if (fActiveDownloads.contains(download)) {
                return IDownloadManager.TransferStatus.ACTIVE;
            }
        }
        synchronized (fDownloads) {
            if (fDownloads.contains(download))
                return IDownloadManager.TransferStatus.WAITING;
        }
        return IDownloadManager.TransferStatus.DONE;
    }

    public String getErrorMessage(Download download) {
        synchronized (fFailedDownloads) {
            IOException exception= fFailedDownloads.get(download);
            if (exception == null)
                return null;
            return exception.getLocalizedMessage();
        }
    }
    
    /**
     * Waits until the download thread has removed the download from fDownloads, which happens
     * after it finishes. Returns at once for a download that was never added, such as a banned
     * one. Interrupts are ignored and the wait resumes.
     */
    public void blockDownload(Download download) {
        synchronized (fDownloads) {
            while (fDownloads.contains(download)) {
                try {
                    fDownloads.wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    public void addDownload(final Download download) {
        // Banned media is dropped without any record, so getStatus reports it as DONE.
        if (fClient.getBannedArtists().isBanned(download.getMediaInfo())) {
            return;
        }
        // remove previous errors
        synchronized (fFailedDownloads) {
            fFailedDownloads.remove(download);
        }
        fClient.addDownload(download);
        synchronized (fDownloads) {
            fDownloads.add(download);
        }
        synchronized (fMonitors) {
            fMonitors.put(download, new TransferProgressMonitor());
        }
        // Each download gets its own thread, which may wait for a slot before it starts.
        new Thread() {
            public void run() {
                try {
                    try {
                        synchronized (fActiveDownloads) {
                            while (fActiveDownloads.size() >= MAX_DOWNLOADS) {
                                try {
                                    fActiveDownloads.wait();
                                } catch (InterruptedException e) {
                                    // ignore
                                }
                            }
                            fActiveDownloads.add(download);
                        }
                        TransferProgressMonitor monitor;
                        synchronized (fMonitors) {
                            monitor= fMonitors.get(download);
                        }
                        try {
                            // A null info adds nothing to the library but does not count as a
                            // failure; only an IOException does.
                            LocalMediaInfo info= download.download(monitor);
                            if (info != null)
                                fClient.getLibrary().addDownloadedMedia(info);
                        } catch (IOException e) {
                            synchronized (fFailedDownloads) {
                                fFailedDownloads.put(download, e);
                            }
                        }
                    } finally {
                        // The nested finally blocks run the clean-up even if download or the
                        // library call throws an unchecked exception.
                        fClient.removeDownload(download);
                    }
                } finally {
                    try {
                        synchronized (fActiveDownloads) {
                            fActiveDownloads.remove(download);
                            // notifyAll wakes the threads waiting in the slot loop above.
                            fActiveDownloads.notifyAll();
                        }
                    } finally {
                        synchronized (fDownloads) {
                            fDownloads.remove(download);
                            // This wakes callers of blockDownload, such as a DownloadConnection
                            // reader thread.
                            fDownloads.notifyAll();
                        }
                        synchronized (fMonitors) {
                            fMonitors.remove(download);
                        }
                    }                
                }
                // Listeners run on this download thread after clean-up, each inside SafeRunner, so
                // a failing listener is logged without stopping the rest.
                for (final Object listener : fDownloadListeners.getListeners()) {
                    SafeRunner.run(new ISafeRunnable() {
                        public void run() throws Exception {
                            ((DownloadManagerListener) listener).downloadFinished(download);
                        }

                        public void handleException(Throwable exception) {
                            CorePlugin.log(exception);
                        }
                    });
                }
            }
        }.start();
    }

    public void addListener(DownloadManagerListener listener) {
        fDownloadListeners.add(listener);
    }

    public void removeListener(DownloadManagerListener listener) {
        fDownloadListeners.remove(listener);
    }
}
