/*
 * Turns a search match chosen by a subclass into a download list. handleSearchMatchSelection
 * fetches the match's media under a busy cursor and wraps each item, with the match's loader and
 * its free-download flag, as a candidate. It then either tells the user nothing was found or
 * passes the candidates to SelectDownloadsDialog.download. Subclasses call it from their run
 * methods once their search dialog closes.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.loader.MusicLoader;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Base class for actions that search.
 */
public class SearchAction extends Action {		
	protected void handleSearchMatchSelection(final SearchMatch result) {		
		final SelectDownloadsDialog.DownloadCanditateModel model = new SelectDownloadsDialog.DownloadCanditateModel();
		try {
			// busyCursorWhile returns only after the runnable finishes, so the model is fully
			// filled before isEmpty is checked below.
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(new IRunnableWithProgress() {				
				
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {					
					MusicLoader musicLoader = result.getMusicLoader();
					// A match with no loader adds no candidates, which leads to the "nothing
					// found" message below.
					if (musicLoader == null)
						return;
					for (DownloadableMedia info : result.getMedias(monitor)) {
						model.addCanditate(new SelectDownloadsDialog.DownloadCanditate(info,
								musicLoader, musicLoader.isFreeDownload(info)));
					}
				}
			});
		} catch (InvocationTargetException e) {
			// A failure during the fetch is logged and ends the call without showing any dialog;
			// an interruption is handled the same way.
			EvolutionPlayerUIPlugin.log(e);
			return;
		} catch (InterruptedException e) {
			EvolutionPlayerUIPlugin.log(e);
			return;
		}

		// The model is also empty when getMedias returned no items.
		if (model.isEmpty()) {
			MessageDialog
					.openInformation(
							getShell(),
							getText(),
							"We are sorry but we could not find any music to download. Maybe there is a connectivity problem?");
			return;
		}
		SelectDownloadsDialog.download(model, getShell());
	}
	
	private Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();		
	}
}
