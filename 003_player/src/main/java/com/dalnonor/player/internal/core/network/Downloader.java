/*
 * Runs a background loop that asks a DownloadStrategy which media to fetch. It has the client
 * download each media from the first connected node whose score board lists it. After each round,
 * the strategy's block call paces the loop. start and stop manage one thread at a time; stop only
 * raises a flag, so the thread ends after its current round once block returns.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.internal.core.Trace;

import java.io.IOException;

public class Downloader {
    
    private DownloadThread fDownloadThread;
    private final DownloadStrategy fStrategy;
    private final Client fTarget;

    private class DownloadThread extends Thread {
        
        /**
         * volatile so the loop sees a stop request made from another thread.
         */
        private volatile boolean fStop;

        public void run() {
            fStrategy.init();
            while (!fStop) {
                MediaId[] medias= fStrategy.getMediasToDownload();
                if (Trace.tracingEnabled(Trace.DOWNLOADS)) {
                    StringBuilder builder= new StringBuilder();
                    builder.append("Downloader: Download strategy wants to download");
                    if (medias.length != 0) {
                        builder.append(":");
                        for (int i= 0; i < medias.length; i++) {
                            builder.append("\n"+medias[i]);
                        }
                    } else {
                        builder.append(" nothing."+"\n");
                    }
                    Trace.trace(Trace.DOWNLOADS, builder.toString());
                }
                for (int i= 0; i < medias.length; i++) {
                    MediaId media= medias[i];
                    // Nodes are fetched afresh for each media, and only nodes with a live
                    // connection and the media on their score board are tried.
                    RemoteNode[] nodes= fTarget.getNetwork().getConnectedNodes();
                    boolean success= false;
                    for (int j= 0; j < nodes.length && !success; j++) {
                        RemoteNode remoteNode= nodes[j];
                        Connection connection= remoteNode.getConnection();
                        if (connection != null) {
                            if (remoteNode.getScoreBoard().contains(media)) {
                                try {
                                    // An IOException moves on to the next node, while success ends
                                    // the search for this media. A media no node could supply is
                                    // skipped until the next round.
                                    fTarget.download(remoteNode, media);
                                    success= true;
                                } catch (IOException e) {
                                    // ignore
                                }
                            }
                        }
                    }
                }
                fStrategy.block();
            }
        }
        
        public void setStopped(boolean stop) {
            fStop= stop;
        }
    }
    
    public Downloader(Client target, DownloadStrategy strategy) {
        fTarget= target;
        fStrategy= strategy;
    }

    public void start() {
        if (fDownloadThread != null)
            return;
        fDownloadThread= new DownloadThread();
        fDownloadThread.start();
    }
    
    public void stop() {
        if (fDownloadThread == null)
            return;
        fDownloadThread.setStopped(true);
        // Clearing the reference lets start create a new thread even while the old one is still
        // finishing its round.
        fDownloadThread= null;
    }

}
