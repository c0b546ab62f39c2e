/*
 * Gives the rest of the program one static entry point to the core's shared objects: client,
 * library, structured library, score board, banned medias, download folder and download manager.
 * Almost every static accessor just forwards to CorePlugin.getDefault(), so it only works once
 * that default plugin exists. getNetwork is the one instance method, and getMusicProviderManager
 * is the one accessor that builds a new object on each call.
 */
package com.dalnonor.player.core;

import com.dalnonor.player.core.media.IBannedMedias;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.IMusicProviderManager;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.network.IClient;
import com.dalnonor.player.core.network.IDownloadManager;
import com.dalnonor.player.core.network.INetwork;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.media.MusicProviderManager;

import java.io.File;

/**
 * Top level class that provides access to fundamental objects from the core.
 * <ul>
 * <li>The global media list</li>
 * </ul>
 */
public class EvolutionPlayerCore {

    /**
     * Return the network of the client.
     */
    public INetwork getNetwork() {
        // Because this method is not static, callers need an EvolutionPlayerCore object. It
        // reaches the network through the client returned by getClient.
        return getClient().getNetwork();
    }
    
    public static IClient getClient() {
        return CorePlugin.getDefault().getClient();
    }

    public static ILibrary getLibrary() {
        return CorePlugin.getDefault().getLibrary();
    }

    public static IStructuredLibrary getStructuredLibrary() {
        return CorePlugin.getDefault().getStructuredLibrary();
    }

    public static IWritableScoreBoard getScoreBoard() {
        // The score board comes from the plugin's getMediaList.
        return CorePlugin.getDefault().getMediaList();
    }

    public static IBannedMedias getBannedMedias() {
    	return CorePlugin.getDefault().getBannedMedias();
	}
    
    public static File getDownloadFolder() {
        // This yields the same folder as getClient().getDownloadDirectory(), read again on every
        // call.
        return CorePlugin.getDefault().getClient().getDownloadDirectory();
    }

    public static IDownloadManager getDownloadManager() {
        return CorePlugin.getDefault().getDownloadManager();
    }
    
    public static IMusicProviderManager getMusicProviderManager(){
        // Each call wraps the current client in a new MusicProviderManager, so two calls return
        // two distinct objects.
        return new MusicProviderManager(CorePlugin.getDefault().getClient());
    }
}
