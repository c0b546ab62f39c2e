/*
 * Creates the media info providers contributed to the com.dalnonor.player.core.mediaInfoProvider
 * extension point once, and hands the same array to every later getProviders call on one shared
 * registry instance.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.MediaInfoProvider;
import com.dalnonor.player.internal.core.CorePlugin;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class MediaInfoProviderRegistry {

	private static MediaInfoProviderRegistry fgDefault;

	public static synchronized MediaInfoProviderRegistry getDefault() {
		if (fgDefault == null) {
			fgDefault = new MediaInfoProviderRegistry();
		}
		return fgDefault;
	}

	private MediaInfoProvider[] fProviders = null;

	public MediaInfoProvider[] getProviders() {
		if (fProviders != null) {
			return fProviders;
		}
		// Checked again under the lock so that two threads arriving together load the extensions
		// only once.
		synchronized (fgDefault) {
			if (fProviders != null) {
				return fProviders;
			}
			fProviders = loadExtensions();
			return fProviders;
		}
	}

	private MediaInfoProvider[] loadExtensions() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();

		IExtensionPoint point = registry.getExtensionPoint("com.dalnonor.player.core.mediaInfoProvider");
		if (point == null) {
			// This empty array is cached by getProviders as well, so the point is not looked up
			// again.
			return new MediaInfoProvider[0];
		}

		ArrayList<MediaInfoProvider> result = new ArrayList<MediaInfoProvider>();

		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				if (element.getName().equals("mediaInfoProvider")) {
					try {
						// Instantiates the element's class attribute; a CoreException is logged
						// and only that element is skipped.
						result.add((MediaInfoProvider) element.createExecutableExtension("class"));
					} catch (CoreException e) {
						CorePlugin.log(e);
					}
				}
			}
		}
		return result.toArray(new MediaInfoProvider[result.size()]);
	}
}
