package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.media.musicbrainz.Musicbrainz;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzAlbum;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.net.URL;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.w3c.dom.Element;

/**
 * Base of the actions that show a page about the album of the selected media. The album is
 * looked up in Musicbrainz; when it is not found, search is called instead.
 */
public abstract class SearchAlbumInfoPageAction extends WorkbenchSelectionAction {

	private final IWorkbenchWindow fWindow;

	public SearchAlbumInfoPageAction(final IWorkbenchWindow window) {
		super(window);
		fWindow = window;
	}

	@Override
	protected void selectionChanged(final ISelection selection) {
		MediaInfo info = SearchArtistInfoPageAction.getMediaInfo(selection);
		setEnabled(info != null && info.getAlbumName() != null);
	}

	@Override
	public void run() {
		run(SearchArtistInfoPageAction.getMediaInfo(getSelection()));
	}

	public abstract void run(MediaInfo info);

	/**
	 * Called when Musicbrainz knows no matching album.
	 */
	protected abstract void search(MediaInfo info);

	/**
	 * The first Musicbrainz release of the media's album and artist whose title equals the album
	 * name, case ignored. When there is none, search is called and null returned; a failed query
	 * is reported through handleError and also gives null.
	 */
	protected MusicbrainzAlbum getAlbum(final MediaInfo info) {
		MusicbrainzAlbum[] albums;
		try {
			Element root = SearchArtistInfoPageAction.query(Musicbrainz.getAlbumInfo(info.getAlbumName(),
					info.getArtistName(), null, true, 25));
			albums = Musicbrainz.parseAlbumList(root.getElementsByTagName("release-list").item(0)); //$NON-NLS-1$
		} catch (Exception e) {
			handleError(e);
			return null;
		}
		for (MusicbrainzAlbum album : albums) {
			if (info.getAlbumName().equalsIgnoreCase(album.getTitle())) {
				return album;
			}
		}
		search(info);
		return null;
	}

	protected void openURL(final URL url) {
		try {
			IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
			browser.openURL(url);
		} catch (PartInitException e) {
			handleError(e);
		}
	}

	protected void handleError(final Exception e) {
		EvolutionPlayerUIPlugin.log(e);
		MessageDialog.openError(fWindow.getShell(), getText(),
				"We are sorry but the page could not be found: " + e.getLocalizedMessage());
	}
}
