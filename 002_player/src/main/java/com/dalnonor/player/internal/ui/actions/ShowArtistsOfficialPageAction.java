/*
 * Offers a Google search for an artist's homepage as the search hook of the URL-page superclass.
 * search shows the nested SearchDialog, which has a question icon beside a wrapping message and a
 * link to MusicBrainz editing help. Unless the user cancels, search then opens a Google query for
 * the artist name in the external browser. The dialog keeps only the artist name for its message;
 * the browser is opened by search after open returns.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.PathUtils;
import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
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
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.dialogs.SelectionDialog;

public class ShowArtistsOfficialPageAction extends
		SearchArtistUrlInfoPageAction {

	static class SearchDialog extends SelectionDialog {

		private final String fArtistName;

		public SearchDialog(Shell parentShell, String artistName) {
			super(parentShell);

			setTitle("Search Google"); //$NON-NLS-1$

			this.fArtistName = artistName;
		}

		@Override
		protected Control createDialogArea(final Composite parent) {
			Composite result = new Composite(parent, SWT.NONE);
			result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// Two columns place the icon to the left of the message, and the link row below spans
			// both columns; verticalSpacing of 20 separates the link row from the message row.
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 20;
			result.setLayout(layout);

			Label questionIcon = new Label(result, SWT.NONE);
			questionIcon.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER,
					false, false));
			questionIcon.setImage(DisplayUtils.getDisplay().getSystemImage(
					SWT.ICON_QUESTION));

			Composite messageComposite = new Composite(result, SWT.NONE);
			messageComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
					true, true));
			messageComposite.setLayout(new GridLayout(1, false));

			Label messageLabel = new Label(messageComposite, SWT.WRAP);
			GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
			// A wrapping label needs a width hint, here about 75 average characters. Without one,
			// its preferred width is the whole text on one line and the message would not wrap.
			layoutData.widthHint = convertWidthInCharsToPixels(75);
			messageLabel.setLayoutData(layoutData);
			messageLabel
					.setText("We are sorry but we could not find an official page for the current artist. Do you want to search for '" //$NON-NLS-1$
							+ this.fArtistName + "' with Google?"); //$NON-NLS-1$

			Link musicbrainzLink = new Link(result, SWT.NONE);
			GridData data = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
			data.horizontalSpan = 2;
			musicbrainzLink.setLayoutData(data);
			musicbrainzLink
					.setText("<a>Click here if you want to add a official page for the artist to Musicbrainz</a>"); //$NON-NLS-1$
			// The link opens MusicBrainz editing help in the external browser while the dialog
			// stays open; failures from the browser or the URL are only logged.
			musicbrainzLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					try {
						IWebBrowser browser = PlatformUI.getWorkbench()
								.getBrowserSupport().getExternalBrowser();
						URL url = new URL(
								"http://musicbrainz.org/doc/HowEditingWorks"); //$NON-NLS-1$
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

		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			// Search is the default button, so pressing Enter confirms the search.
			createButton(parent, IDialogConstants.OK_ID, "Search", true);//$NON-NLS-1$
			createButton(parent, IDialogConstants.CANCEL_ID,
					IDialogConstants.CANCEL_LABEL, false);
		}
	}

	private final Shell fShell;

	public ShowArtistsOfficialPageAction(final IWorkbenchWindow window) {
		super(window, "OfficialHomepage"); //$NON-NLS-1$

		this.fShell = window.getShell();

		setText("Show Official Homepage..."); //$NON-NLS-1$
	}

	@Override
	protected void search(final MediaInfo info) {
		SearchDialog dialog = new SearchDialog(this.fShell, info
				.getArtistName());
		// Closing or cancelling the dialog ends here, before any URL is built or browser opened.
		if (dialog.open() == Window.CANCEL) {
			return;
		}
		URL url;
		try {
			// The artist name passes through PathUtils.escapeName; the ie and oe parameters tell
			// Google that the query and the result page use UTF-8.
			url = new URL(
					"http://www.google.com/search?q=" //$NON-NLS-1$
							+ PathUtils.escapeName(info.getArtistName()) + "&ie=utf-8&oe=utf-8"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			EvolutionPlayerUIPlugin.log(e);
			return;
		}
		try {
			// Failures to get or open the external browser are only logged, so the user sees no
			// message.
			IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport()
					.getExternalBrowser();
			browser.openURL(url);
		} catch (PartInitException e) {
			EvolutionPlayerUIPlugin.log(e);
		}
	}

}
