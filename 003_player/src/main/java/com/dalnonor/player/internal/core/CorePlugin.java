/*
 * Plug-in activator that owns the core singletons. start and stop set and clear the shared
 * instance. The getters lazily build, on first use, the library, structured library, client and
 * play list, in that order, from the first registered ClientInitializer. Every getter synchronizes
 * on the plug-in and retries initialization while no client exists; with no initializer,
 * getClient, getStructuredLibrary and getPlayList return null.
 */
package com.dalnonor.player.internal.core;

import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.internal.core.media.BannedMediasList;
import com.dalnonor.player.internal.core.media.Library;
import com.dalnonor.player.internal.core.media.MediaList;
import com.dalnonor.player.internal.core.media.PlayList;
import com.dalnonor.player.internal.core.media.StructuredLibrary;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.core.network.DownloadManager;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class CorePlugin extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.dalnonor.player.core";

	// The shared instance
	private static CorePlugin plugin;

	/**
	 * Set by initializeClient or setClient; while it is null, each getter runs initialization
	 * again.
	 */
	private Client fClient;
	/**
	 * Wraps the same Library instance that was passed to createClient.
	 */
	private IStructuredLibrary fStructuredLibrary;
	private PlayList fPlayList;

	/**
	 * The constructor
	 */
	public CorePlugin() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The static log methods go through getDefault, so they need the plug-in to have started.
		plugin = this;
		Trace.trace("Core Plugin Started");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// From here on, getDefault returns null until the next start.
		plugin = null;
		super.stop(context);
		Trace.trace("Core Plugin Ended");
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static CorePlugin getDefault() {
		return plugin;
	}

	/**
	 * Synchronized so that concurrent first calls build only one client.
	 */
	public synchronized Client getClient() {
		if (this.fClient == null) initializeClient();
		return this.fClient;
	}
	
	public synchronized Library getLibrary() {
		if (this.fClient == null) initializeClient();
		return this.fClient.getLibrary();
	}

	public synchronized IStructuredLibrary getStructuredLibrary() {
		if (this.fClient == null) initializeClient();
		return this.fStructuredLibrary;
	}

	public synchronized PlayList getPlayList() {
		if (this.fClient == null) initializeClient();
		return this.fPlayList;
	}
	
	public synchronized MediaList getMediaList() {
		if (this.fClient == null) initializeClient();
		// The media list is the client's score board.
		return this.fClient.getScoreBoard();
	}
	
	public synchronized BannedMediasList getBannedMedias() {
		if (this.fClient == null) initializeClient();
		return this.fClient.getBannedArtists();
	}
	
	public synchronized DownloadManager getDownloadManager() {
		if (this.fClient == null) initializeClient();
		return this.fClient.getDownloadManager();
	}
	
	private void initializeClient() {
		final ClientInitializer[] initializers = ClientInitializerRegistry.getDefault().getInitializers();
		
		// With no initializer, the fields stay null and the next getter call searches the registry
		// again.
		if (initializers.length == 0){
			logError("No Client initializer found: Client will not exists!");
			return;
		}
		if (initializers.length > 1) {
			// Only the first initializer returned by the registry is used.
			logWarning("More then one client initializer found: Will select random initializer");
		}
		
		final ClientInitializer initializer = initializers[0];
		// The library comes first because both the structured library and the client are built on
		// it; the play list needs the finished client.
		final Library library = initializer.createLibrary();
		this.fStructuredLibrary = new StructuredLibrary(library);
		this.fClient = initializer.createClient(library);
		this.fPlayList = new PlayList(this.fClient);
		
	}

	public static void log(Throwable t) {
		// Logs at ERROR level through the started instance, with the throwable's localized message
		// as the text.
		getDefault().getLog().log(new Status(Status.ERROR, PLUGIN_ID, t.getLocalizedMessage(), t));
	}
	
	public static void logError(String message) {
		getDefault().getLog().log(new Status(Status.ERROR, PLUGIN_ID, message));
	}
	
	public static void logWarning(String message) {
		getDefault().getLog().log(new Status(Status.WARNING, PLUGIN_ID, message));
	}
	
	public static void logInfo(String message) {
		getDefault().getLog().log(new Status(Status.INFO, PLUGIN_ID, message));
	}
	
	/**
	 * Replaces only the client; the structured library and play list stay as built, the play list
	 * still holding the earlier client. Setting null makes the next getter call initialize
	 * everything again.
	 */
	public void setClient(Client client) {
		this.fClient = client;
	}

}
