package com.dalnonor.player.internal.jamendo;

import com.dalnonor.player.internal.jamendo.core.JamendoUtils.License;

import java.util.EnumMap;

import org.eclipse.swt.graphics.Image;

/**
 * One badge per license, icons/licenses/&lt;key&gt;.png, created on first use and shared.
 */
public class LicenceImages {

	private static final EnumMap<License, Image> IMAGES = new EnumMap<License, Image>(License.class);

	public static synchronized Image getImage(License license) {
		Image image = IMAGES.get(license);
		if (image == null) {
			image = JamendoPlugin.getImageDescriptor("icons/licenses/" + license.getKey() + ".png").createImage(); //$NON-NLS-1$ //$NON-NLS-2$
			IMAGES.put(license, image);
		}
		return image;
	}
}
