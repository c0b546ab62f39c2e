/*
 * Builds a preference page with a header (a link that opens the Jamendo website and a logo), a
 * separator, and one checkbox. The checkbox is filled from JamendoPreferences when the page
 * contents are created and written back when OK is pressed. createContents must run before
 * performOk, because fAutoDownload is only assigned there. The logo image is created once, when
 * the class loads, and every instance of the page shows that same image.
 */
package com.dalnonor.player.internal.jamendo.preferences;

import com.dalnonor.player.internal.jamendo.JamendoPlugin;
import com.dalnonor.player.internal.jamendo.preferences.JamendoPreferences.JamendoPreference;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * Preference page for Jamendo plugin
 */
public class JamendoPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Created from the plugin's image descriptor in the static initializer, so all page instances
	 * share a single Image object.
	 */
	private static final Image JAMENDO_LARG_LOGO = JamendoPlugin
	.getImageDescriptor("icons/jamendo_large.png") //$NON-NLS-1$
	.createImage();

	
	/**
	 * Checkbox that holds the pending auto-download choice; it stays null until createContents
	 * builds it, and performOk reads its selection.
	 */
	private Button fAutoDownload;
	
	public JamendoPreferencePage() {
		super();
	}

	public JamendoPreferencePage(String title) {
		super(title);
	}

	public JamendoPreferencePage(String title, ImageDescriptor image) {
		super(title, image);
	}


	@Override
	protected Control createContents(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Single column with zero margins, so the header, separator, checkbox and explanation
		// stack flush with the page edges.
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		
		// Header
		Composite header = new Composite(composite, SWT.NONE | SWT.BORDER);
		// Fills the width at the top without grabbing extra vertical space; the remaining space
		// goes to the page below it.
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		header.setLayout(new GridLayout(1, false));
		// The header takes the list background colour; the link and the logo copy it at their
		// setBackground calls so they blend into the panel instead of showing the default widget
		// colour.
		header.setBackground(PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		
		Link link = new Link(header, SWT.WRAP);
		link.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true, false));
		// Only the text inside the anchor tags is clickable, and clicking it fires widgetSelected
		// below.
		link.setText("You can change the settings for the <a>Jamendo</a> plugin on this page.");
		link.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Failures to get an external browser or to build the URL are only logged, so a
				// click that fails leaves the page unchanged.
				try {
					IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
					browser.openURL(new URL("http://www.jamendo.com")); //$NON-NLS-1$
				} catch (PartInitException e1) {
					JamendoPlugin.log(e1);
				} catch (MalformedURLException e1) {
					JamendoPlugin.log(e1);
				}
			}
		});
		link.setBackground(header.getBackground());
		link.setForeground(PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		
		Label jamendoLogo = new Label(header, SWT.NONE);
		jamendoLogo.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		jamendoLogo.setImage(JAMENDO_LARG_LOGO);
		jamendoLogo.setBackground(header.getBackground());

		Label label = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		
		// Download
		fAutoDownload = new Button(composite, SWT.CHECK);
		fAutoDownload.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		fAutoDownload.setText("Download songs from Jamendo");
		// The initial state comes from isEnabled, which reads the instance value if one is stored
		// and otherwise the default of false.
		fAutoDownload.setSelection(JamendoPreferences.isEnabled(JamendoPreference.AUTO_DOWNLOAD));
		
		Label explain = new Label(composite, SWT.WRAP);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.horizontalIndent = 20;
		// The 20-character width hint stops the wrapping label from asking for its full one-line
		// width, so it wraps within the page; the indent sets it 20 pixels in, under the checkbox
		// text.
		layoutData.widthHint = convertWidthInCharsToPixels(20);
		explain.setLayoutData(layoutData);
		explain.setText("With this option enabled the Evolution Player will automatically retrieve a random song from Jamendo every few minutes.");
		
		return composite;
	}
	
	@Override
	public boolean performOk() {
		// Stores the checkbox value in the instance scope before running the inherited OK
		// handling.
		JamendoPreferences.set(JamendoPreference.AUTO_DOWNLOAD, fAutoDownload.getSelection());
		return super.performOk();
	}

	
	/**
	 * The page needs nothing from the workbench, so there is nothing to set up here.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}


}
