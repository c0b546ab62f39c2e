/*
 * Describes the album cover views contributed through the artworkCoverView extension point and
 * creates them on demand. A lazily created default registry reads "view" elements once and wraps
 * each in a CoverViewDescription holding its id, name, description and icon. It sorts the simple
 * view to the front and caches the result. createView instantiates the contributed view class and
 * initializes it with access to the plugin's artwork cache. It also remembers the instance so that
 * getView can return it later.
 */
package com.dalnonor.player.internal.ui.views.artwork;

import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.ui.artwork.IAlbumArtworkCache;
import com.dalnonor.player.ui.artwork.SongContextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.Bundle;

/**
 * Registry of the album cover views contributed through the extension point.
 */
public class AlbumCoverViewRegistry {
	
	public static class CoverViewDescription {
		/**
		 * Kept so the view class can be instantiated later, in createView, rather than at load
		 * time.
		 */
		private final IConfigurationElement fElement;
		private final ImageDescriptor fImage;
		private final String fName;
		private final String fDescription;
		private final String fId;
		/**
		 * Null until createView runs; each further call replaces it with a new instance.
		 */
		private SongContextView fView;

		public CoverViewDescription(IConfigurationElement element) {
			fElement = element;
			fDescription = element.getAttribute("description");
			fId = element.getAttribute("id");
			fName = element.getAttribute("name");
			String icon = element.getAttribute("icon");
			ImageDescriptor img = null;
			// The icon path is resolved inside the contributing bundle. If that bundle cannot be
			// found or the element declares no icon, getImage returns null.
			Bundle bundle = getBundle();
			
			if (bundle != null && icon != null) {
				Path path = new Path(icon);
				// The icon path is looked up inside the contributing bundle, not the plugin that
				// reads the extension point.
				URL url = FileLocator.find(bundle, path, null);
				img = ImageDescriptor.createFromURL(url);
			}
			
			fImage = img;
		}

		public String getDescription() {
			return fDescription;
		}

		public String getName() {
			return fName;
		}

		public ImageDescriptor getImage() {
			return fImage;
		}
		
		public String getID() {
			return fId;
		}

		/**
		 * Each call creates and initializes a new view, so callers that need one shared instance
		 * should use getView after the first call.
		 */
		public SongContextView createView() throws CoreException {
			fView = (SongContextView) fElement.createExecutableExtension("viewClass");
			fView.initialize(new SongContextView.IInitializationData() {

				public IAlbumArtworkCache getAlbumArtworkCache() {
					return EvolutionPlayerUIPlugin.getDefault().getAlbumArtworkCache();
				}
				
			});
			return fView;
		}
		
		public SongContextView getView()
		{
			return fView;
		}
		
		private Bundle getBundle()
		{
			// The contributor name is used as the bundle symbolic name to find the bundle holding
			// the icon.
			String namespace = fElement.getDeclaringExtension().getContributor().getName();
			return Platform.getBundle(namespace);
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// Identity rests on the id alone, so descriptions must carry an id attribute, and two
			// elements with the same id are treated as equal.
			return fId.hashCode();
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final CoverViewDescription other = (CoverViewDescription) obj;
			
			return fId.equals(other.fId);
		}
	}
	
	private static AlbumCoverViewRegistry fgDefault;
	private CoverViewDescription[] fCoverViews;

	public AlbumCoverViewRegistry() { }
	
	/**
	 * Created lazily on first call and shared by all later callers.
	 */
	public static AlbumCoverViewRegistry getDefault() {
		if (fgDefault == null)
			fgDefault = new AlbumCoverViewRegistry();
		return fgDefault;
	}

	/**
	 * After the first call, the same cached array is returned to every caller, and extensions are
	 * not read again.
	 */
	public synchronized CoverViewDescription[] getCoverViews() {
		if (fCoverViews != null)
			return fCoverViews;
		
		fCoverViews = loadExtensionPoint();
		
		// Only the simple view is ranked; every other pair compares equal. Arrays.sort on objects
		// is stable, so [A, simple, B] becomes [simple, A, B].
		Arrays.sort(fCoverViews, new Comparator<CoverViewDescription>() {

			public int compare(CoverViewDescription o1, CoverViewDescription o2) {
				if ("album.cover.view.simple".equals(o1.getID()))
					return -1;
				if ("album.cover.view.simple".equals(o2.getID()))
					return 1;
				
				return 0;
			}
		});
		
		return fCoverViews;
	}

	private CoverViewDescription[] loadExtensionPoint() {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IExtensionPoint point =
			registry.getExtensionPoint("com.dalnonor.player.ui.artworkCoverView");
		if (point == null)
			return new CoverViewDescription[0];
		ArrayList<CoverViewDescription> result = new ArrayList<CoverViewDescription>();
		IExtension[] extensions = point.getExtensions();

		for (IExtension extension : extensions) {
			IConfigurationElement[] configurationElements = extension.getConfigurationElements();
			
			for (IConfigurationElement configurationElement : configurationElements) {
				// Elements with any other name are ignored.
				if (configurationElement.getName().equals("view"))
					result.add(new CoverViewDescription(configurationElement));
			}
		}
		return result.toArray(new CoverViewDescription[result.size()]);
	}
}
