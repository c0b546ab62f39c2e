/*
 * Base for actions that download songs related to the selected media item; subclasses supply only
 * the search pattern. On each selection change the action is disabled, then enabled again if some
 * registered search provider can handle the pattern built from the first selected element. Running
 * the action queries every provider under a busy cursor. It collects each match's downloadable
 * media, together with its loader and free-download flag, into a candidate model. A non-empty
 * model goes to the selection dialog; an empty one produces a not-found message.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.loader.MusicLoader;
import com.dalnonor.player.core.media.search.ISearchPattern;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.internal.core.search.SearchProviderRegistry;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public abstract class DownloadSongsAction extends WorkbenchSelectionAction {

    /**
     * Called for every provider check and every search, so it may run several times for one item.
     */
    protected abstract ISearchPattern getSearchPattern(MediaInfo info);

	public DownloadSongsAction(final IWorkbenchWindow window) {
		super(window);
        setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/download_songs.gif"));
	}

    public DownloadSongsAction(final ISelectionProvider selectionProvider) {
        super(selectionProvider);
        setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/download_songs.gif"));
    }

	@Override
	protected void selectionChanged(final ISelection sel) {
		if (!(sel instanceof StructuredSelection)) {
			setEnabled(false);
			return;
		}
		StructuredSelection structuredSelection = (StructuredSelection) sel;
		Object firstElement = structuredSelection.getFirstElement();
		if (!(firstElement instanceof MediaInfo)) {
			setEnabled(false);
			return;
		}
		// Starts disabled so that enable only has to switch the action on when a provider accepts
		// the item.
		setEnabled(false);
		enable((MediaInfo) firstElement);
	}
	
	@Override
	public void run() {
		final MediaInfo info = (MediaInfo)
			((StructuredSelection) getSelection()).getFirstElement();
		final SelectDownloadsDialog.DownloadCanditateModel model = new SelectDownloadsDialog.DownloadCanditateModel();
		try {
			// The one-element array carries the cancel state out of the anonymous progress
			// runnable.
			final boolean[] canceled = new boolean[1];
			PlatformUI
				.getWorkbench()
				.getProgressService()
				.busyCursorWhile(new IRunnableWithProgress() {
					@Override
					public void run(final IProgressMonitor monitor) throws InvocationTargetException,
						InterruptedException {
						monitor.beginTask("Searching for songs...", IProgressMonitor.UNKNOWN);
						for (final SearchProvider searchProvider : getSearchProviders()) {
							// Each provider runs isolated: an exception is logged and the
							// remaining providers still run.
							SafeRunner.run(new ISafeRunnable() {
								@Override
								public void run() throws Exception {
									if (!searchProvider.canHandle(getSearchPattern(info)))
										return;										
									SearchMatch[] matches;
									matches = searchProvider.search(getSearchPattern(info), monitor);
									if (matches != null) {
										for (SearchMatch searchMatch : matches) {
											MusicLoader loader = searchMatch.getMusicLoader();
											// Matches without a loader are skipped, because a
											// candidate needs a loader to download.
											if (loader != null) {
												DownloadableMedia[] medias = searchMatch.getMedias(monitor);
												for (DownloadableMedia downloadableMedia : medias) {
													model.addCanditate(new SelectDownloadsDialog.DownloadCanditate(downloadableMedia, 
															loader, loader.isFreeDownload(downloadableMedia)));
												}
											}
										}
									}
								}
								@Override
								public void handleException(Throwable exception) {
									EvolutionPlayerUIPlugin.log(exception);
								}
							});
						}
						canceled[0] = monitor.isCanceled();
						monitor.done();
					}
				});
			// A cancelled search ends the action silently, without showing the not-found message.
			if (canceled[0])
				return;
		} catch (InvocationTargetException e) {
			// A failed or interrupted search is only logged and then falls through, so any
			// candidates already gathered are still offered.
			EvolutionPlayerUIPlugin.log(e);
		} catch (InterruptedException e) {
			EvolutionPlayerUIPlugin.log(e);
		}
		// Also reached after a failed search; if there are no candidates, the not-found message is
		// shown.
		if (model.isEmpty()) {
			MessageDialog.openInformation(getShell(), getText(), 
					"We are sorry but we could not find any music to download. Maybe there is a connectivity problem?");
			return;
		}
		SelectDownloadsDialog.download(model, getShell());
	}


	/**
	 * Stops at the first provider that accepts the pattern; a provider that throws counts as not
	 * accepting it.
	 */
	private void enable(final MediaInfo info) {		
		for (final SearchProvider searchProvider : getSearchProviders()) {
			final boolean[] result = new boolean[1];
			SafeRunner.run(new ISafeRunnable() {
				@Override
				public void handleException(Throwable exception) {
					EvolutionPlayerUIPlugin.log(exception);
				}
				@Override
				public void run() throws Exception {
					result[0] = searchProvider.canHandle(getSearchPattern(info));
				}
			});
			if (result[0]) {
				setEnabled(true);
				return;
			}
		}
	}

	/**
	 * Resolves one provider from each registry description, in the order the registry returns
	 * them.
	 */
	private SearchProvider[] getSearchProviders() {
		SearchProviderRegistry.SearchProviderDescription[] descriptions = SearchProviderRegistry
				.getDefault().getSearchProviders();
		SearchProvider[] result = new SearchProvider[descriptions.length];
		for (int i = 0; i < result.length; i++) 
			result[i] = descriptions[i].getProvider();		
		return result;
	}

	/**
	 * Uses the shell of the active workbench window, not of the window given to the constructor.
	 */
	private Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

}
