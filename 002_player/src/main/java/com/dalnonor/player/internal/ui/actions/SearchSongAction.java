/*
 * Opens a single-selection song search dialog, and when the user confirms a search match, passes
 * it to the inherited download step. The nested dialog fixes the song search type and the keys for
 * its selection history and its disabled filters. Unlike the album and artist dialogs,
 * createDialog also sets a details label provider. The OK test compares against
 * SelectionDialog.OK, which in JFace has the same value as IDialogConstants.OK_ID.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.search.LocalMediaSearchMatch;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;
import com.dalnonor.player.ui.dialogs.IFilteredSelectionDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * Searches for a media online.
 */
public class SearchSongAction extends SearchAction {
	/**
	 * Specializes the generic selection dialog for songs through its search type and its storage
	 * keys.
	 */
	private static final class ExistingSongsSelectionDialog extends
			ExistingElementSelectionDialog<LocalMediaInfo> {

		public ExistingSongsSelectionDialog(Shell shell, boolean multi,
				boolean search) {
			super(shell, multi, search);			
		}

		@Override
		protected String getSelectionHistoryKey() {
			return "song_download_history";
		}

		@Override
		protected SearchType getSearchType() {			
			return SearchType.SONG;
		}
		
		/**
		 * On OK, returns the media of the selected local song matches only, so the list can be
		 * empty; on cancel it returns null.
		 */
		public List<LocalMediaInfo> openDialog() {
			if (open() == SelectionDialog.OK) {
				ArrayList<LocalMediaInfo> result = new ArrayList<LocalMediaInfo>();
				for (Object element : getResult()) {
					if(element instanceof LocalMediaSearchMatch) {
						result.add(((LocalMediaSearchMatch)element).getMedia());
					}
				}
				return result;
			}
			return null;			
		}
		
		@Override
		protected String getFilterStoreKey() {
			return "disabled.search.filters.searchSong";
		}
	}

	private final Shell fShell;	
	

	public static IFilteredSelectionDialog<LocalMediaInfo> createDialog(Shell shell, boolean multi, boolean search) {
		ExistingElementSelectionDialog<LocalMediaInfo> dialog = new ExistingSongsSelectionDialog(shell, multi, search);
		dialog.setLabelProvider(new EvolutionPlayerLabelProvider());
		// A second label provider fills the dialog's details area for the selected song.
		dialog.setDetailsLabelProvider(new EvolutionPlayerLabelProvider());
		dialog.setTitle("Search Song");
		dialog.setMessage("Select a song to download: (? = any character, * = any string)");		
		return dialog;
	}

	public SearchSongAction(Shell shell) {
		setText("Download Song...");
		setImageDescriptor(EvolutionPlayerUIPlugin
				.getImageDescriptor("icons/download.gif"));
		setToolTipText("Press to download a song");
		fShell = shell;
	}

	public void run() {
		// The cast holds because createDialog always builds an ExistingSongsSelectionDialog; false
		// and true request a single selection with search enabled.
		ExistingElementSelectionDialog<LocalMediaInfo> dialog = (ExistingElementSelectionDialog<LocalMediaInfo>)createDialog(fShell, false, true);

		if (dialog.open() == SelectionDialog.OK) {
			Object result = dialog.getFirstResult();
			// Only a SearchMatch result starts the download step; anything else is ignored.
			if (result instanceof SearchMatch) {
				handleSearchMatchSelection((SearchMatch) result);
			}
		}
	}
}
