/*
 * Opens the current song's album page on the MusicBrainz site. run asks the inherited getAlbum for
 * the album and, given one, builds the page address from its id and passes it to the inherited
 * openURL; a malformed address goes to handleError. The search override first asks for
 * confirmation in a dialog that names the album. It then opens a MusicBrainz text search for
 * releases with that name in the workbench's external browser.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzAlbum;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

/**
 * Action to show the album in musicbrainz
 */
public class ShowAlbumInMusicbrainzAction extends SearchAlbumInfoPageAction {

	
	/**
	 * Reuses SearchMusicbrainzDialog and only swaps in a message that names the album being looked
	 * for.
	 */
	private class SearchDialog extends SearchMusicbrainzDialog {
		private final String fAlbumName;
		
		public SearchDialog(Shell shell, String albumName) {
			super(shell);
			fAlbumName = albumName;
		}
		
		@Override
		protected String getDialogMessage() {
			return "We are sorry but we could not find the current album in Musicbrainz. Do you want to search for '" + fAlbumName + "' in Muscibrainz?";
		}
	}
	
	
	private final Shell fShell;
	
	public ShowAlbumInMusicbrainzAction(IWorkbenchWindow window) {
		super(window);
		fShell = window.getShell();
		setText("Show in Musicbrainz...");
		setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/musicbrainz.gif"));
	}
	
	@Override
	public void run(MediaInfo info)
	{
		MusicbrainzAlbum album = getAlbum(info);
		// Nothing opens when getAlbum finds no album.
		if (album == null)
			return;
		
		try {
			URL url = new URL("http://musicbrainz.org/album/" + album.getId() + ".html"); //$NON-NLS-1$ //$NON-NLS-2$
			openURL(url);
		}
		catch (MalformedURLException e) {
			handleError(e);
		}
	}
	
	@Override
	protected void search(MediaInfo info) {
		SearchDialog dlg = new SearchDialog(fShell, info.getAlbumName());
		int result = dlg.open();
		// Only Cancel stops here; any other result goes on to the search.
		if (result == IDialogConstants.CANCEL_ID)
			return;
		
		URL url;
		try{
			// The album name is URL-encoded as UTF-8 so spaces and symbols survive in the query:
			// "A Night Out" becomes "A+Night+Out".
			url = new URL("http://musicbrainz.org/search/textsearch.html?query=" + escapeName(info.getAlbumName()) + "&type=release&limit=25&handlearguments=1");
		}
		catch (MalformedURLException e) {
			// On this path errors are only logged, not passed to handleError as in run.
			EvolutionPlayerUIPlugin.log(e);
			return;
		}
		
		try {
			// Uses the external browser from the workbench's browser support, not an editor inside
			// the workbench.
			IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
			browser.openURL(url);
		}
		catch (PartInitException e) {
			EvolutionPlayerUIPlugin.log(e);
		}
	}
	
	private static String escapeName(String name)
	{
		try{
			// Every Java platform must support UTF-8, so the catch exists only because encode
			// declares the checked exception.
			return URLEncoder.encode(name, "UTF-8"); //$NON-NLS-1$
		}
		catch (UnsupportedEncodingException e) {
			EvolutionPlayerUIPlugin.log(e);
		}
		return null;
	}
}
