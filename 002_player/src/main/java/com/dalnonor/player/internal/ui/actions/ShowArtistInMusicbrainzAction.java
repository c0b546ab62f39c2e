/*
 * Opens MusicBrainz pages for an artist in the workbench's external browser. run looks up the
 * artist through the inherited getArtist and opens that artist's page by its id. search asks the
 * user through a confirmation dialog and, unless it is cancelled, opens a MusicBrainz text search
 * for the artist name. The nested dialog only supplies a message naming the artist to the shared
 * MusicBrainz dialog base.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzArtist;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class ShowArtistInMusicbrainzAction extends SearchArtistInfoPageAction {
	private class SearchDialog extends SearchMusicbrainzDialog {

		private final String fArtistName;

		public SearchDialog(final Shell shell, final String artistName) {
			super(shell);

			this.fArtistName = artistName;
		}

		@Override
		protected String getDialogMessage() {
			return "We are sorry but we could not find the current artist in Musicbrainz. Do you want to search for '" //$NON-NLS-1$
					+ this.fArtistName + "' in Muscibrainz?"; //$NON-NLS-1$
		}

	}

	private final Shell fShell;

	public ShowArtistInMusicbrainzAction(final IWorkbenchWindow window) {
		super(window);

		this.fShell = window.getShell();

		setText("Show in Musicbrainz..."); //$NON-NLS-1$
		setImageDescriptor(EvolutionPlayerUIPlugin
				.getImageDescriptor("icons/musicbrainz.gif")); //$NON-NLS-1$
	}

	@Override
	public void run(final MediaInfo info) {
		// A null artist means there is nothing to show, so run returns without opening anything.
		MusicbrainzArtist artist = getArtist(info);
		if (artist == null) {
			return;
		}
		try {
			openURL(new URL("http://musicbrainz.org/artist/" + artist.getId() //$NON-NLS-1$
					+ ".html")); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			handleError(e);
		}
	}

	@Override
	protected void search(final MediaInfo info) {
		SearchDialog dialog = new SearchDialog(this.fShell, info
				.getArtistName());
		// Any return code other than Window.CANCEL goes on to build the search URL.
		if (dialog.open() == Window.CANCEL) {
			return;
		}
		URL url;
		try {
			// The name is URL-encoded first so that spaces and ampersands cannot break the query
			// string: for example, Foo Bar & Co becomes Foo+Bar+%26+Co.
			url = new URL("http://musicbrainz.org/search/textsearch.html?query=" //$NON-NLS-1$
					+ escapeName(info.getArtistName())
					+ "&type=artist&limit=25&handlearguments=1"); //$NON-NLS-1$
		} catch (MalformedURLException e) {
			EvolutionPlayerUIPlugin.log(e);
			return;
		}
		try {
			IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport()
					.getExternalBrowser();
			browser.openURL(url);
		} catch (PartInitException e) {
			EvolutionPlayerUIPlugin.log(e);
		}
	}

	/**
	 * Java requires every platform to support UTF-8, so the branch that logs and returns null is
	 * not expected to run.
	 */
	private static String escapeName(final String name) {
		try {
			return URLEncoder.encode(name, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException e) {
			EvolutionPlayerUIPlugin.log(e);
			return null;
		}
	}

}
