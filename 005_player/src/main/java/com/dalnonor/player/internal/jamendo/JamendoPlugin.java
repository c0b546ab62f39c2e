package com.dalnonor.player.internal.jamendo;

import com.dalnonor.player.core.EvolutionPlayerCore;

import java.io.File;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class JamendoPlugin extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.dalnonor.player.jamendo"; //$NON-NLS-1$

	// The shared instance
	private static JamendoPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static JamendoPlugin getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static void log(Throwable t) {
		getDefault().getLog().log(new Status(Status.ERROR, PLUGIN_ID, t.getLocalizedMessage(), t));
	}

	/**
	 * Jamendo songs go to the player's download folder.
	 */
	public File getDownloadFolder() {
		return EvolutionPlayerCore.getDownloadFolder();
	}
}
