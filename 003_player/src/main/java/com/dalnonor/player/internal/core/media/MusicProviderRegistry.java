/*
 * Reads the music provider contributions of the com.dalnonor.player.core.musicProvider extension
 * point into descriptions and picks, for a local media, the first description whose provider
 * accepts it. Each description creates its MusicProvider lazily from the class attribute.
 * getProviderId falls back to ALL_MUSIC_PROVIDER when no provider matches.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MusicProvider;
import com.dalnonor.player.internal.core.CorePlugin;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;

/**
 * This class finds appropriate {@link MusicProvider} for given song.
 */
public class MusicProviderRegistry {

	/**
	 * Holds the attributes of one provider element; two descriptions are equal when their ids are
	 * equal.
	 */
	public static class MusicProviderDescription {

		private final IConfigurationElement fElement;
		private final String fName;
		private final String fId;
		private final String fDescription;
		private final String fPreferencePageId;
		private final boolean fDefaultDisabled;

		private MusicProvider fProvider;

		public MusicProviderDescription(IConfigurationElement element) {
			fElement = element;
			fName = fElement.getAttribute("name");
			fId = fElement.getAttribute("id");
			fDescription = fElement.getAttribute("description");
			fPreferencePageId = fElement.getAttribute("preferencePageId");
			String attribute = fElement.getAttribute("defaultDisabled");
			// Any value other than false, in any letter case, disables by default: "yes" gives
			// true, while "FALSE" or a missing attribute gives false.
			if (attribute != null && !"false".equals(attribute.toLowerCase())) {
				fDefaultDisabled = true;
			} else {
				fDefaultDisabled = false;
			}
		}

		public String getName() {
			return fName;
		}

		public String getDescription() {
			return fDescription;
		}

		public String getId() {
			return fId;
		}

		public String getPreferencePageId() {
			return fPreferencePageId;
		}

		/**
		 * Creates the provider on the first call and keeps it; if creation fails, the error is
		 * logged, null is returned and the next call tries again.
		 */
		public MusicProvider getProvider() {
			if (fProvider != null) {
				return fProvider;
			}
			try {
				fProvider = (MusicProvider) fElement.createExecutableExtension("class");
			} catch (CoreException e) {
				CorePlugin.log(e);
			}
			return fProvider;
		}

		@Override
		public int hashCode() {
			return fId.hashCode();

		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			MusicProviderDescription other = (MusicProviderDescription) obj;
			if (fId == null) {
				if (other.fId != null) {
					return false;
				}
			} else if (!fId.equals(other.fId)) {
				return false;
			}
			return true;
		}

		public boolean getDefaultDisabled() {
			return fDefaultDisabled;
		}
	}

	public final static String ALL_MUSIC_PROVIDER = "com.dalnonor.player.core.allMusicProvider";

	private static MusicProviderRegistry fgDefault;

	public static MusicProviderRegistry getDefault() {
		if (fgDefault == null) {
			fgDefault = new MusicProviderRegistry();
		}
		return fgDefault;
	}

	private MusicProviderDescription[] fProviders = null;

	public String getProviderId(LocalMediaInfo media) {
		MusicProviderDescription description = getProvider(media);
		if (description != null) {
			return description.getId();
		}
		return ALL_MUSIC_PROVIDER;
	}

	public MusicProviderDescription getProvider(String providerId) {
		MusicProviderDescription[] providers = getProviders();
		for (MusicProviderDescription description : providers) {
			// The first description with an equal id wins; null when none matches.
			if (providerId.equals(description.getId())) {
				return description;
			}
		}
		return null;
	}

	/**
	 * Asks the descriptions in registry order and returns the first whose provider accepts the
	 * media, or null.
	 */
	public MusicProviderDescription getProvider(final LocalMediaInfo media) {
		MusicProviderDescription[] descriptions = getProviders();
		for (final MusicProviderDescription musicProviderDescription : descriptions) {
			final MusicProvider provider = musicProviderDescription.getProvider();

			// The one-element array lets the anonymous runnable hand back its result, since it can
			// only read final locals.
			final MusicProviderDescription[] result = new MusicProviderDescription[1];
			// SafeRunner catches whatever canHandle throws, including when the provider could not
			// be created and is null; the exception is logged and the loop goes on to the next
			// description.
			SafeRunner.run(new ISafeRunnable() {

				@Override
				public void handleException(Throwable exception) {
					CorePlugin.log(exception);
				};

				@Override
				public void run() throws Exception {

					if (provider.canHandle(media)) {
						result[0] = musicProviderDescription;
					}
				}
			});
			if (result[0] != null) {
				return result[0];
			}
		}
		return null;
	}

	/**
	 * Synchronized so that the extension point is read once; the built array is cached, but when
	 * the point is missing a fresh empty array is returned and the next call looks again.
	 */
	public synchronized MusicProviderDescription[] getProviders() {
		if (fProviders != null) {
			return fProviders;
		}

		IExtensionRegistry registry = Platform.getExtensionRegistry();

		IExtensionPoint point = registry.getExtensionPoint("com.dalnonor.player.core.musicProvider");
		if (point == null) {
			return new MusicProviderDescription[0];
		}

		ArrayList<MusicProviderDescription> result = new ArrayList<MusicProviderDescription>();

		for (IExtension extension : point.getExtensions()) {
			for (IConfigurationElement element : extension.getConfigurationElements()) {
				// Only elements named provider become descriptions; their providers are not
				// created here.
				if (element.getName().equals("provider")) {
					result.add(new MusicProviderDescription(element));
				}
			}
		}
		fProviders = result.toArray(new MusicProviderDescription[result.size()]);
		return fProviders;
	}
}
