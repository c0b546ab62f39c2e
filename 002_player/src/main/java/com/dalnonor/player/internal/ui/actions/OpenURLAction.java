/*
 * Opens a fixed URL string in the workbench's external web browser when the action runs.
 * Subclasses supply only the label and the address through the constructor, and a failure to parse
 * the URL or to open the browser is logged rather than thrown.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * {@link Action} to open a URL in an external web browser.
 *
 */
public abstract class OpenURLAction extends Action {

	private final String fUrl;

	public OpenURLAction(String text, String url) {
		super(text);
		fUrl = url;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		try {
			IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport()
			.getExternalBrowser();

			// The string is parsed on every run, so a malformed address shows up only here, as a
			// logged MalformedURLException.
			browser.openURL(new URL(fUrl));
		} catch (PartInitException e) {
			EvolutionPlayerUIPlugin.log(e);
		} catch (MalformedURLException e) {
			EvolutionPlayerUIPlugin.log(e);
		}
	}

}
