/*
 * Runs one background thread that downloads a random song with the stored credentials. It first
 * waits for the auto-download preference to be on and for the download manager to be idle. It then
 * picks an artist, an album and a track at random from the synchronizing database. Each cycle runs
 * inside SafeRunner, so an exception is logged and the loop goes on to the next cycle. start
 * creates the thread at most once per instance, and stop only sets the flag the loop checks.
 */
package com.melrobex.internal.ui.transfer;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.melrobex.internal.core.MelrobexCore;
import com.melrobex.internal.core.MelrobexPreferences;
import com.melrobex.internal.core.MagnatunesUtil;
import com.melrobex.internal.core.db.MelrobexAlbumInfo;
import com.melrobex.internal.core.db.MelrobexArtistInfo;
import com.melrobex.internal.core.db.MelrobexDB;
import com.melrobex.internal.core.db.MelrobexSongInfo;
import com.melrobex.internal.ui.MelrobexUIPlugin;

import java.io.File;
import java.util.Random;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;

public class MelrobexDownloader {

    /**
     * Null while not running. start and stop test it so that one instance has no more than one
     * live thread.
     */
    private DownloadThread fDownloadThread;

    private final File fDownloadFolder;

    private final class DownloadThread extends Thread {

        /**
         * Volatile because stop writes it from the caller's thread while the download thread reads
         * it.
         */
        private volatile boolean fStopped;

        private final Random fRandom = new Random();

        public DownloadThread() {
        }

        public void setStopped(boolean stopped) {
            fStopped = stopped;
        }

        /**
         * Each pass is one cycle. A return inside the runnable ends only that cycle, so an empty
         * database is tried again after the next wait.
         */
        public void run() {
            while (!fStopped) {
                SafeRunner.run( new ISafeRunnable() {

                    public void run() throws Exception {

                        // Always sleeps at least once, then keeps waiting in 15-minute steps (60 *
                        // 15 * 1000 ms) until the preference is on or the downloader is stopped.
                        // Enabling it therefore takes effect within about a quarter of an hour.
                        do {
                            try {
                                sleep( 60 * 15 * 1000 );
                            } catch (InterruptedException e) {
                            }
                        } while (!fStopped && !MelrobexPreferences.isEnabled( MelrobexPreferences.AUTO_DOWNLOAD ));
                        if (fStopped) {
                            return;
                        }

                        // Polls once a minute while any other download is active, so the random
                        // download starts only once the manager reports zero downloads.
                        while (EvolutionPlayerCore.getDownloadManager().getDownloadCount() > 0) {
                            try {
                                sleep( 60 * 1000 );
                            } catch (InterruptedException e) {
                            }
                        }

                        MelrobexDB db = MelrobexCore.getMelrobexDBAccessor().getSynchronizing();

                        MelrobexArtistInfo[] artists = db.getArtists();
                        if (artists.length <= 0) {
                            return;
                        }
                        // nextInt(n) yields 0 to n-1. For example, 3 artists give an index of 0, 1
                        // or 2. The length check above matters because nextInt(0) throws.
                        MelrobexArtistInfo artist = artists[fRandom.nextInt( artists.length )];

                        MelrobexAlbumInfo[] albums = artist.getAlbums();
                        if (albums.length <= 0) {
                            return;
                        }
                        MelrobexAlbumInfo album = albums[fRandom.nextInt( albums.length )];
                        MelrobexSongInfo[] songs = album.getTracks();

                        if (songs.length <= 0) {
                            return;
                        }
                        MelrobexSongInfo song = songs[fRandom.nextInt( songs.length )];
                        String downloadUrl = song.getDownloadUrl();
                        // A song without a download URL is skipped, and the cycle ends with
                        // nothing fetched.
                        if (downloadUrl != null) {
                            MagnatunesUtil.download( song, fDownloadFolder, MelrobexPreferences.getUserName(),
                                    MelrobexPreferences.getPassword() );
                        }
                    }

                    public void handleException(Throwable exception) {
                        MelrobexUIPlugin.log( exception );
                    }

                } );
            }
        }
    }

    public MelrobexDownloader() {
        // The download folder is read once, here, and reused for every cycle.
        fDownloadFolder = EvolutionPlayerCore.getDownloadFolder();
    }

    public void start() {
        // A second start is a no-op while a thread exists. After stop clears the field, start
        // creates a new thread.
        if (fDownloadThread != null) {
            return;
        }
        fDownloadThread = new DownloadThread();
        fDownloadThread.start();
    }

    public void stop() {
        if (fDownloadThread == null) {
            return;
        }
        // The thread checks this flag before a new cycle and after each wait for the preference, so
        // the rest of a cycle already past that wait runs to its end.
        fDownloadThread.setStopped( true );
        fDownloadThread = null;
    }

}
