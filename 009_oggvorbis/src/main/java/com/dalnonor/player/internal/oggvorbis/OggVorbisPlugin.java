package com.dalnonor.player.internal.oggvorbis;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class OggVorbisPlugin extends Plugin {

	public static final String PLUGIN_ID = "com.dalnonor.player.oggvorbis";

	private static OggVorbisPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static OggVorbisPlugin getDefault() {
		return plugin;
	}

	public static void log(Throwable exception) {
		getDefault().getLog().log(
				new Status(IStatus.ERROR, PLUGIN_ID, exception.getLocalizedMessage(), exception));
	}
}
