package com.dalnonor.player.internal.jamendo.core;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class JamendoCorePlugin extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.dalnonor.player.jamendo.core"; //$NON-NLS-1$

	// The shared instance
	private static JamendoCorePlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static JamendoCorePlugin getDefault() {
		return plugin;
	}

	public static void log(Throwable t) {
		getDefault().getLog().log(new Status(Status.ERROR, PLUGIN_ID, t.getLocalizedMessage(), t));
	}

	/**
	 * Returns a local file for the given path inside this plug-in, extracted when the plug-in is a
	 * jar.
	 */
	public File getFileInPlugin(IPath path) throws CoreException {
		try {
			URL url = FileLocator.toFileURL(new URL(getBundle().getEntry("/"), path.toString())); //$NON-NLS-1$
			return new File(url.getFile());
		} catch (IOException e) {
			throw new CoreException(new Status(Status.ERROR, PLUGIN_ID, e.getLocalizedMessage(), e));
		}
	}

}
