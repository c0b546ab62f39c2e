/*
 * Finds the music player providers contributed to the musicPlayerProvider extension point and
 * hands them out as one shared array. getDefault lazily makes a single registry, and getProviders
 * loads the extensions on first use and returns the cached array afterward.
 */
package com.dalnonor.player.internal.ui.player;

import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.ui.musicplayer.MusicPlayerProvider;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class MusicPlayerProviderRegistry {

	private static MusicPlayerProviderRegistry fgDefault;
	
	public static MusicPlayerProviderRegistry getDefault() {
		if (fgDefault == null) {
			fgDefault = new MusicPlayerProviderRegistry();
		}
		return fgDefault;
	}

	/**
	 * Null until first loaded; afterward the same array is returned to every caller.
	 */
	private MusicPlayerProvider[] fProviders = null;

	public MusicPlayerProvider[] getProviders() {
		if (fProviders != null)
			return fProviders;
		// Locks on the shared instance and checks again so only one thread loads the extensions.
		synchronized (fgDefault) {
			if (fProviders != null)
				return fProviders;
			fProviders = loadExtensions();
			return fProviders;
		}
	}

	private MusicPlayerProvider[] loadExtensions() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point = registry
				.getExtensionPoint("com.dalnonor.player.ui.musicPlayerProvider");
		// With no such extension point there are no providers, so callers get an empty array.
		if (point == null) {
			return new MusicPlayerProvider[0];
		}
		ArrayList<MusicPlayerProvider> result = new ArrayList<MusicPlayerProvider>();
		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension
					.getConfigurationElements()) {
				if (element.getName()
						.equals("musicPlayerProvider")) {
					// A provider class that fails to load is logged and left out; the rest keep
					// their registry order.
					try {
						MusicPlayerProvider provider = (MusicPlayerProvider) element
								.createExecutableExtension("class");
						result.add(provider);
					} catch (CoreException e) {
						CorePlugin.log(e);
					}
				}
			}
		}
		return result
				.toArray(new MusicPlayerProvider[result.size()]);
	}
}
