package com.dalnonor.player.internal.common.ext.core;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.BundleContext;

public class CommonCorePlugin extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.dalnonor.player.common.ext.core";

	// The shared instance
	private static CommonCorePlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static CommonCorePlugin getDefault() {
		return plugin;
	}

	public static void log(Throwable t) {
		getDefault().getLog().log(new Status(Status.ERROR, PLUGIN_ID, t.getLocalizedMessage(), t));
	}

}
