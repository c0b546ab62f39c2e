package com.dalnonor.player.internal.jamendo.actions;

import com.dalnonor.player.internal.jamendo.JamendoPlugin;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;

import java.io.IOException;
import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the license page of the Jamendo track in the external browser.
 */
public class ShowLicenseAction extends Action {

	private final String fTrackId;

	public ShowLicenseAction(String trackId) {
		super("Show License");
		setImageDescriptor(JamendoPlugin.getImageDescriptor("icons/jamendo_icon.png")); //$NON-NLS-1$
		fTrackId = trackId;
	}

	@Override
	public void run() {
		try {
			URL url = JamendoUtils.getLicenseUrl(fTrackId);
			if (url != null)
				PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
		} catch (IOException e) {
			JamendoPlugin.log(e);
		} catch (PartInitException e) {
			JamendoPlugin.log(e);
		}
	}
}
