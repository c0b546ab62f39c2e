package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.media.musicbrainz.Musicbrainz;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzArtist;
import com.dalnonor.player.internal.core.media.musicbrainz.MusicbrainzRunnable;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.w3c.dom.Element;

/**
 * Base of the actions that show a page about the artist of the selected media. The artist is
 * looked up in Musicbrainz; when it is not found, search is called instead.
 */
public abstract class SearchArtistInfoPageAction extends WorkbenchSelectionAction {

	private final IWorkbenchWindow fWindow;

	public SearchArtistInfoPageAction(final IWorkbenchWindow window) {
		super(window);
		fWindow = window;
	}

	@Override
	protected void selectionChanged(final ISelection selection) {
		MediaInfo info = getMediaInfo(selection);
		setEnabled(info != null && info.getArtistName() != null);
	}

	@Override
	public void run() {
		run(getMediaInfo(getSelection()));
	}

	public abstract void run(MediaInfo info);

	/**
	 * Called when Musicbrainz knows no matching artist or page.
	 */
	protected abstract void search(MediaInfo info);

	/**
	 * The first Musicbrainz artist whose name equals the artist name of the media, case ignored.
	 * When there is none, search is called and null returned; a failed query is reported through
	 * handleError and also gives null.
	 */
	protected MusicbrainzArtist getArtist(final MediaInfo info) {
		MusicbrainzArtist[] artists;
		try {
			Element root = query(Musicbrainz.searchArtist(info.getArtistName()));
			artists = Musicbrainz.parseArtistList(root.getElementsByTagName("artist-list").item(0)); //$NON-NLS-1$
		} catch (Exception e) {
			handleError(e);
			return null;
		}
		for (MusicbrainzArtist artist : artists) {
			if (info.getArtistName().equalsIgnoreCase(artist.getName())) {
				return artist;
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

	/**
	 * Runs the Musicbrainz request with a busy cursor and returns the root element of the answer.
	 */
	static Element query(final MusicbrainzRunnable runnable) throws InvocationTargetException,
			InterruptedException {
		PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) throws InvocationTargetException {
				try {
					runnable.run(monitor);
				} catch (CoreException e) {
					throw new InvocationTargetException(e, e.getLocalizedMessage());
				}
			}
		});
		return runnable.getRootElement();
	}

	static MediaInfo getMediaInfo(final ISelection selection) {
		if (!(selection instanceof IStructuredSelection)) {
			return null;
		}
		Object element = ((IStructuredSelection) selection).getFirstElement();
		return element instanceof MediaInfo ? (MediaInfo) element : null;
	}
}
