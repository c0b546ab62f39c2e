package com.melrobex.internal.core;

import com.dalnonor.player.core.EvolutionPlayerCore;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MelrobexCorePlugin extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.melrobex.core";

	// The shared instance
	private static MelrobexCorePlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static MelrobexCorePlugin getDefault() {
		return plugin;
	}

	/**
	 * Returns a file for the given path inside this plug-in, extracted to the local file system
	 * when the plug-in is a jar.
	 */
	public File getFileInPlugin(IPath path) throws CoreException {
		try {
			URL installURL = new URL(getBundle().getEntry("/"), path.toString());
			URL localURL = FileLocator.toFileURL(installURL);
			return new File(localURL.getFile());
		} catch (IOException e) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, e.getLocalizedMessage(), e));
		}
	}

	/**
	 * Melrobex songs go to the player's download folder.
	 */
	public File getDownloadFolder() {
		return EvolutionPlayerCore.getDownloadFolder();
	}

	public static void log(Throwable t) {
		getDefault().getLog().log(new Status(Status.ERROR, PLUGIN_ID, t.getLocalizedMessage(), t));
	}

}
