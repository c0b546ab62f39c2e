/*
 * Adds Jamendo badges to the artwork of Jamendo tracks. It always tries to add a Jamendo logo at
 * the bottom left. When the track's license has an image, it also adds a license badge at the
 * bottom right, whose action shows the license from the song menu. decorate resolves the track id
 * and fetches the license before emitting decorations through the target, so a failed license
 * lookup is logged and skips both badges.
 */
package com.dalnonor.player.jamendo.artwork;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.jamendo.JamendoPlugin;
import com.dalnonor.player.internal.jamendo.LicenceImages;
import com.dalnonor.player.internal.jamendo.actions.ShowLicenseAction;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;
import com.dalnonor.player.ui.artwork.ActionPosition;
import com.dalnonor.player.ui.artwork.AlbumArtworkDecorator;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Image;

public class JamendoAlbumArtworkDecorator extends AlbumArtworkDecorator {

	private static final Image JAMENDO_DECORATION_ICON =
		JamendoPlugin.getImageDescriptor("icons/jamendo.png").createImage(); //$NON-NLS-1$
	
	/**
	 * Holds a fixed image, position and optional action. The action position is wrapped in a
	 * one-element array, which is {null} for the logo.
	 */
	private static final class JamendoDecoration extends Decoration {
		private final Image fImage;
		private final Position fPosition;
		private final Action fAction;
		private final ActionPosition fActionPosition;
		
		public JamendoDecoration(Image image, Position position, Action action, ActionPosition actionPosition) {
			fImage = image;
			fPosition = position;
			fAction = action;
			fActionPosition = actionPosition;
		}

		public Image getImage() {
			return fImage;
		}

		public Position getPosition() {
			return fPosition;
		}

		public Action getAction() {
			return fAction;
		}

		public ActionPosition[] getActionPositions() {
			return new ActionPosition[] { fActionPosition };
		}
	}
	
	public void decorate(MediaInfo media, IDecorationTarget target, IProgressMonitor monitor) {
		try {
			String trackId = JamendoUtils.getJamendoTrackId(media);
			// Media with no Jamendo track id gets no decoration at all.
			if (trackId == null)
				return;
	
			JamendoUtils.License license = JamendoUtils.getLicense(trackId);			
			if (license != null)
				decorateLicense(license, target, trackId);
			
			// The logo carries no action and no action position.
			target.decorate(new JamendoDecoration(JAMENDO_DECORATION_ICON, Position.BOTTOM_LEFT, null, null));
		} catch (IOException e) {
			JamendoPlugin.log(e);
		}
	}

	private void decorateLicense(JamendoUtils.License license, IDecorationTarget target, String trackId) {
		Image image = LicenceImages.getImage(license);
		// A license with no matching image gets no badge.
		if (image == null)
			return;
		
		target.decorate(new JamendoDecoration(image, Position.BOTTOM_RIGHT, new ShowLicenseAction(trackId), ActionPosition.SONG_MENU));
	}

}
