/*
 * Shows a question dialog whose text comes from subclasses through getDialogMessage, next to the
 * system question icon. Below it, a link opens a MusicBrainz editing guide in the external
 * browser. The button bar labels OK as Search and keeps a standard Cancel button.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Dialog that asks the user if he wants to go to musicbrainz.org to add a new entry.
 */
public abstract class SearchMusicbrainzDialog extends SelectionDialog {
	public SearchMusicbrainzDialog(Shell parentShell) {
		super(parentShell);
		setTitle("Search Musicbrainz");
	}	
	
	protected Control createDialogArea(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns: the icon on the left and the message on the right, with the link below
		// spanning both.
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 20;
		result.setLayout(layout);

		Label questionIcon = new Label(result, SWT.NONE);
		questionIcon.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false));
		questionIcon.setImage(DisplayUtils.getDisplay().getSystemImage(SWT.ICON_QUESTION));
		
		Composite messageComposite = new Composite(result, SWT.NONE);
		messageComposite
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		messageComposite.setLayout(new GridLayout(1, false));

		Label messageLabel = new Label(messageComposite,
				SWT.WRAP);
		GridData layoutData = new GridData(SWT.FILL, SWT.TOP,
				true, false);
		// A width hint of about 75 average characters makes long messages wrap instead of widening
		// the dialog.
		layoutData.widthHint = convertWidthInCharsToPixels(75);
		messageLabel.setLayoutData(layoutData);
		// getDialogMessage is called while the dialog area is built, so a subclass must be able to
		// answer before the dialog is shown.
		messageLabel.setText(getDialogMessage());		


		Link musicbrainzLink = new Link(result, SWT.NONE);
		GridData data = new GridData(SWT.BEGINNING, SWT.CENTER, false,
				false);
		data.horizontalSpan = 2;
		musicbrainzLink
				.setLayoutData(data);
		// The <a> tags make the text clickable, but they carry no address; the listener always
		// opens the one fixed URL.
		musicbrainzLink.setText("<a>Click here if you want to add the artist to Musikbrainz</a>");
		musicbrainzLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// If the browser cannot be obtained or the URL is malformed, the error is logged
				// and the dialog stays open.
				try {
					IWebBrowser browser = PlatformUI.getWorkbench()
							.getBrowserSupport().getExternalBrowser();
					URL url = new URL(
							"http://musicbrainz.org/doc/HowEditingWorks");
					browser.openURL(url);
				} catch (PartInitException e1) {
					EvolutionPlayerUIPlugin.log(e1);
				} catch (MalformedURLException e1) {
					EvolutionPlayerUIPlugin.log(e1);
				}
			}
		});		

		return result;
		
	}
	
	protected abstract String getDialogMessage();
	
	/**
	 * Search is the default button, so pressing Enter returns OK.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				"Search", true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}	
}
