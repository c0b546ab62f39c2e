/*
 * Finds client initializers contributed through the Eclipse extension registry. getInitializers
 * reads the clientInitializer extension point on every call and instantiates the class attribute
 * of each matching element, so each call returns new instances.
 */
package com.dalnonor.player.internal.core;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ClientInitializerRegistry {
	private static ClientInitializerRegistry fgDefault;
	
	/**
	 * Created on the first call and reused afterwards.
	 */
	public static ClientInitializerRegistry getDefault() {
		if (fgDefault == null) {
			fgDefault = new ClientInitializerRegistry();
		}
		return fgDefault;
	}
	
	public ClientInitializer[] getInitializers() {
		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		final IExtensionPoint extensionPoint = registry.getExtensionPoint("com.dalnonor.player.internal.core.clientInitializer");
		// With no such extension point registered, an empty array is returned, which CorePlugin
		// logs as an error.
		if (extensionPoint == null) return new ClientInitializer[0]; 

		ArrayList<ClientInitializer> result = new ArrayList<ClientInitializer>();
		
		for(IExtension extension : extensionPoint.getExtensions()) {
			for(IConfigurationElement element : extension.getConfigurationElements()) {
				if (element.getName().equals("clientInitializer")) {
					try {
						result.add((ClientInitializer) element.createExecutableExtension("class"));
					} catch (CoreException e) {
						// A class that fails to load or instantiate is logged and skipped, and the
						// remaining elements are still processed.
						CorePlugin.log(e);
					}
				}
			}
		}
		
		return result.toArray(new ClientInitializer[result.size()]);
	}
}
