/*
 * Opens a single-selection artist search dialog, and when the user confirms a search match, hands
 * it to the inherited download step. The nested dialog, which is public here, fixes the artist
 * search type and the keys for its selection history and its disabled filters. createDialog
 * configures that dialog with a label provider, a title and a wildcard hint, and run opens it.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.search.LocalArtistSearchMatch;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;
import com.dalnonor.player.ui.dialogs.IFilteredSelectionDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;

/**
 * Searches for an artist online.
 * 
 */
public class SearchArtistAction extends SearchAction {
	/**
	 * Specializes the generic selection dialog for artists through its search type and its storage
	 * keys.
	 */
	public static final class ExistingArtistSelectionDialog extends ExistingElementSelectionDialog<Artist> {
		public ExistingArtistSelectionDialog(Shell shell, boolean multiSelect, boolean searchEnabled) {
			super(shell, multiSelect, searchEnabled);
		}

		protected String getSelectionHistoryKey() {
			return "artist_download_history";
		}

		@Override
		protected SearchType getSearchType() {
			return SearchType.ARTIST;
		}

		/**
		 * On OK, keeps only the selected local artist matches and unwraps them to Artist objects,
		 * so the list may be empty; on cancel it returns null.
		 */
		public List<Artist> openDialog() {
			if (open() == IDialogConstants.OK_ID) {
				ArrayList<Artist> result = new ArrayList<Artist>();
				for (Object element : getResult()) {
					if(element instanceof LocalArtistSearchMatch) {
						result.add(((LocalArtistSearchMatch) element).getArtist());
					}
				}
				return result;
			}
			return null;
		}
		@Override
		protected String getFilterStoreKey() {
			return "disabled.search.filters.searchArtist";
		}
	}

	private final Shell fShell;

	/**
	 * run casts the result back to ExistingArtistSelectionDialog, which is valid because this
	 * method always constructs that class.
	 */
	public static IFilteredSelectionDialog<Artist> createDialog(
			Shell shell,
			boolean multiSelect, boolean searchEnabled) {
		ExistingArtistSelectionDialog existingArtistSelectionDialog = new ExistingArtistSelectionDialog(shell, multiSelect, searchEnabled);
		existingArtistSelectionDialog.setLabelProvider(new EvolutionPlayerLabelProvider());
		existingArtistSelectionDialog
				.setMessage("Select an artist to download: (? = any character, * = any string)");
		existingArtistSelectionDialog.setTitle("Search Artist");
		return existingArtistSelectionDialog;
	}

	public SearchArtistAction(Shell shell) {
		setText("Download Artist...");
		setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/download.gif"));
		setToolTipText("Press to download an artist");
		fShell = shell;
	}
	

	public void run() {
		// One selectable result, with search enabled.
		ExistingArtistSelectionDialog dialog = (ExistingArtistSelectionDialog) createDialog(
				fShell,
				false, true);
		// Only a first result that is a SearchMatch reaches handleSearchMatchSelection; any other
		// result, or cancel, ends the action.
		if (dialog.open() == IDialogConstants.OK_ID) {
			Object result = dialog.getFirstResult();
			if (result instanceof SearchMatch) {
				handleSearchMatchSelection((SearchMatch) result);
			}
		}
	}
}
