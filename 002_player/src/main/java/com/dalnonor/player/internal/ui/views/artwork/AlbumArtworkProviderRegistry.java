/*
 * Builds fresh artwork providers and decorators from two extension points on every call, with no
 * caching between calls. Only "provider" and "decorator" elements are used. Each provider is
 * initialized with an object that hands out the UI plugin's artwork cache; decorators get no
 * initialization. A missing extension point yields an empty array, and an element whose class
 * cannot be created is logged and skipped.
 */
package com.dalnonor.player.internal.ui.views.artwork;

import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.ui.artwork.AlbumArtworkDecorator;
import com.dalnonor.player.ui.artwork.AlbumArtworkProvider;
import com.dalnonor.player.ui.artwork.IAlbumArtworkCache;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class AlbumArtworkProviderRegistry {
	
	public static AlbumArtworkProvider[] getArtworkProviders() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point =
			registry.getExtensionPoint("com.dalnonor.player.ui.artworkProvider");
		
		if (point == null)
			return new AlbumArtworkProvider[0];
		
		// The cache is looked up from the plugin each time a provider asks for it, rather than
		// captured when the registry runs.
		AlbumArtworkProvider.IInitializationData initData = new AlbumArtworkProvider.IInitializationData() {
			
			public IAlbumArtworkCache getAlbumArtworkCache() {
				return EvolutionPlayerUIPlugin.getDefault().getAlbumArtworkCache();
			}
		};		
		ArrayList<AlbumArtworkProvider> result = new ArrayList<AlbumArtworkProvider>();
		IExtension[] extensions = point.getExtensions();

		for (IExtension extension : extensions) {
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			
			for (IConfigurationElement configurationElement : configurationElements) {
				if (configurationElement.getName().equals("provider")) {
					try {
						AlbumArtworkProvider provider = (AlbumArtworkProvider)
							configurationElement.createExecutableExtension("class");
						// A provider is added only after initialize returns; if creation fails
						// with a CoreException, it is logged and left out.
						provider.initialize(initData);
						result.add(provider);
					} catch (CoreException e) {
						EvolutionPlayerUIPlugin.log(e);
					}
				}
			}
		}
		
		// Array order follows the order in which the registry returns extensions and their
		// elements.
		return result.toArray(new AlbumArtworkProvider[result.size()]);		
	}

	public static AlbumArtworkDecorator[] getArtworkDecorators() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point =
			registry.getExtensionPoint("com.dalnonor.player.ui.artworkDecorator");
		if (point == null)
			return new AlbumArtworkDecorator[0];
		ArrayList<AlbumArtworkDecorator> result = new ArrayList<AlbumArtworkDecorator>();
		
		IExtension[] extensions = point.getExtensions();

		for (IExtension extension : extensions){
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			
			for (IConfigurationElement configurationElement : configurationElements) {
				if (configurationElement.getName().equals("decorator")) {
					try {
						AlbumArtworkDecorator decorator = (AlbumArtworkDecorator)
							configurationElement.createExecutableExtension("class");
						result.add(decorator);						
					} catch (CoreException e) {
						EvolutionPlayerUIPlugin.log(e);
					}
				}
			}
		}
		return result.toArray(new AlbumArtworkDecorator[result.size()]);		
	}
}
