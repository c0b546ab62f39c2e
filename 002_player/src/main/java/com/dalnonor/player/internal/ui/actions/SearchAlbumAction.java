/*
 * Opens a single-selection album search dialog, and when the user confirms a search match, hands
 * it to the inherited download step. The nested dialog supplies the album search type and the keys
 * under which its selection history and disabled filters are stored. createDialog builds that
 * dialog and sets its label provider, title and wildcard hint.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.search.LocalAlbumSearchMatch;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;
import com.dalnonor.player.ui.dialogs.IFilteredSelectionDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Searches for an album online.
 * 
 */
public class SearchAlbumAction extends SearchAction {
	/**
	 * Fixes the generic selection dialog to albums through its search type and its history and
	 * filter keys.
	 */
	private static final class ExistingAlbumSelectionDialog extends ExistingElementSelectionDialog<Album> {
		public ExistingAlbumSelectionDialog(Shell shell, boolean multiSelect, boolean searchEnabled) {
			super(shell, multiSelect, searchEnabled);
		}

		protected String getSelectionHistoryKey() {
			return "album_download_history";
		}
		
		protected SearchType getSearchType() {
			return SearchType.ALBUM;
		}
		
		/**
		 * On OK, returns only the selected local album matches, unwrapped to Album objects, so the
		 * list can be empty; on cancel it returns null.
		 */
		public List<Album> openDialog() {
			if (open() == IDialogConstants.OK_ID) {
				ArrayList<Album> result = new ArrayList<Album>();
				for (Object element : getResult()) {
					if(element instanceof LocalAlbumSearchMatch) {
						result.add(((LocalAlbumSearchMatch) element).getAlbum());
					}
				}
				return result;
			}
			return null;
		}
		protected String getFilterStoreKey() {
			return "disabled.search.filters.searchAlbum";
		}
	}

	private final Shell fShell;

	/**
	 * Returns the dialog through its interface type. run casts it back to the nested class, which
	 * holds because this method only ever builds that class.
	 */
	public static IFilteredSelectionDialog<Album> createDialog(
			Shell shell,
			boolean multiSelect, boolean searchEnabled) {
		ExistingAlbumSelectionDialog existingAlbumSelectionDialog = new ExistingAlbumSelectionDialog(shell, multiSelect, searchEnabled);
		existingAlbumSelectionDialog.setLabelProvider(new EvolutionPlayerLabelProvider());
		existingAlbumSelectionDialog
				.setMessage("Select an album to download: (? = any character, * = any string)");
		existingAlbumSelectionDialog.setTitle("Search Album");
		return existingAlbumSelectionDialog;
	}

	public SearchAlbumAction(Shell shell) {
		setText("Download Album...");
		setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/download.gif"));
		setToolTipText("Press to download an album");
		fShell = shell;
	}
	

	public void run() {
		// multiSelect false and searchEnabled true: the user picks one result, and search is
		// offered.
		ExistingAlbumSelectionDialog dialog = (ExistingAlbumSelectionDialog) createDialog(
				fShell,
				false, true);
		// Only a first result that is a SearchMatch starts the download step; any other result, or
		// cancel, does nothing.
		if (dialog.open() == IDialogConstants.OK_ID) {
			Object result = dialog.getFirstResult();
			if (result instanceof SearchMatch) {
				handleSearchMatchSelection((SearchMatch) result);
			}
		}
	}
}
