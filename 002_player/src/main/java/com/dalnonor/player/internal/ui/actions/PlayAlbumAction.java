/*
 * Lets the user search the library for an album and play it. run opens a single-select album
 * dialog. On OK it either pins every song of the chosen album in album pin mode and advances the
 * player, or passes any other search match to the inherited handleSearchMatchSelection. The nested
 * dialog adds song-count filters and a selection history that stores albums by name and keeps the
 * names of albums that have no songs at restore time. createDialog is the shared factory that also
 * sets the label provider, message and title.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.search.LocalAlbumSearchMatch;
import com.dalnonor.player.internal.ui.search.LocalMediaSearchProvider;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;
import com.dalnonor.player.ui.dialogs.IFilteredSelectionDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

/**
 * Open a dialog and ask the user to search and select an album.
 */
public class PlayAlbumAction extends LibraryAction {

	/**
	 * Album dialog whose results are LocalAlbumSearchMatch entries; the library is used both to
	 * count songs for the filters and to check restored history entries.
	 */
	static final class ExistingAlbumSelectionDialog extends ExistingElementSelectionDialog<Album> {

		/**
		 * Accepts albums whose song count lies in the inclusive range fLowCount to fHighCount,
		 * asking the library for the songs each time a match is tested.
		 */
		private final class SongCountFilter extends SearchMatchFilter {
			private final int fHighCount;
			private final int fLowCount;

			public SongCountFilter(int lowCount, int hightCount) {
				fLowCount = lowCount;
				fHighCount = hightCount;
			}

			/*
			 * (non-Javadoc)
			 * @see com.dalnonor.player.internal.ui.actions.ExistingElementSelectionDialog.SearchMatchFilter#getId()
			 */
			@Override
			public String getId() {
				// Only the upper bound forms the id; the four filters built in getFilterActions
				// have the distinct upper bounds MAX_VALUE, 15, 10 and 5, so their ids differ.
				return "song.count.filter." + fHighCount;
			}

			/*
			 * (non-Javadoc)
			 * @see com.dalnonor.player.internal.ui.actions.ExistingElementSelectionDialog.SearchMatchFilter#handels(com.dalnonor.player.core.media.search.SearchMatch)
			 */
			@Override
			public boolean handels(SearchMatch match) {
				// Precondition: the match must be a LocalAlbumSearchMatch, or the cast throws.
				Album album = ((LocalAlbumSearchMatch) match).getAlbum();
				LocalMediaInfo[] songs = fLibrary.getSongs(album);
				// SongCount filter:
				if (songs.length >= fLowCount && songs.length <= fHighCount) {
					return true;
				}
				return false;
			}
		}

		final IStructuredLibrary fLibrary;

		public ExistingAlbumSelectionDialog(Shell shell, IStructuredLibrary library, boolean multiSelect, boolean searchEnabled) {
			super(shell, multiSelect, searchEnabled);
			fLibrary = library;
			setSelectionHistory(new FilteredItemsSelectionDialog.SelectionHistory() {
				private final EvolutionPlayerLabelProvider fEvolutionPlayerLabelProvider = new EvolutionPlayerLabelProvider();
				// Names of history albums that had no songs when restored; save writes them back
				// after the normal entries, so they stay in the stored history while the dialog
				// does not show them.
				private final ArrayList<String> fHidden = new ArrayList<String>();
				/*
				 * (non-Javadoc)
				 * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog.SelectionHistory#restoreItemFromMemento(org.eclipse.ui.IMemento)
				 */
				@Override
				protected Object restoreItemFromMemento(IMemento memento) {
					// An entry without albumName restores as null, for example one where
					// storeItemToMemento skipped a non-album item.
					String albumName = memento.getString("albumName");
					if (albumName == null) {
						return null;
					}
					Album album = new Album(albumName);
					LocalMediaInfo[] songs = fLibrary.getSongs(album);
					// An album with no songs is hidden rather than forgotten: its name goes to
					// fHidden and nothing is shown.
					if (songs.length == 0) {
						fHidden.add(albumName);
						return null;
					}
					String label = fEvolutionPlayerLabelProvider.getText(album);
					return new LocalAlbumSearchMatch(label, album, new LocalMediaSearchProvider());
				}

				/*
				 * (non-Javadoc)
				 * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog.SelectionHistory#save(org.eclipse.ui.IMemento)
				 */
				@Override
				public void save(IMemento memento) {
					// The hidden names are appended after the normal history, as infoNode children
					// of historyRootNode carrying albumName, the same key restoreItemFromMemento
					// reads.
					super.save(memento);
					IMemento historyMemento = memento.getChild("historyRootNode");
					for (String hiddenAlbum : fHidden) {
						IMemento elementMemento = historyMemento.createChild("infoNode");
						elementMemento.putString("albumName", hiddenAlbum);
					}
				}

				/*
				 * (non-Javadoc)
				 * @see org.eclipse.ui.dialogs.FilteredItemsSelectionDialog.SelectionHistory#storeItemToMemento(java.lang.Object, org.eclipse.ui.IMemento)
				 */
				@Override
				protected void storeItemToMemento(Object item, IMemento memento) {
					// Only album matches are persisted, keyed by album name alone.
					if (!(item instanceof LocalAlbumSearchMatch)) {
						return;
					}
					Album album = ((LocalAlbumSearchMatch) item).getAlbum();
					memento.putString("albumName", album.getAlbumName());
				}
			});
		}

		/*
		 * (non-Javadoc)
		 * @see com.dalnonor.player.internal.ui.actions.ExistingElementSelectionDialog#getSelectionHistoryKey()
		 */
		@Override
		protected String getSelectionHistoryKey() {
			return "album_selection_history";
		}

		@Override
		protected SearchType getSearchType() {
			return SearchType.ALBUM;
		}

		public List<Album> openDialog() {
			// Returns null on cancel and a possibly empty list on OK; results that are not album
			// matches are skipped.
			if (open() == Window.OK) {
				ArrayList<Album> result = new ArrayList<Album>();
				for (Object element : getResult()) {
					if (element instanceof LocalAlbumSearchMatch) {
						result.add(((LocalAlbumSearchMatch) element).getAlbum());
					}
				}
				return result;
			} else {
				return null;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.dalnonor.player.internal.ui.actions.ExistingElementSelectionDialog#getFilterStoreKey()
		 */
		@Override
		protected String getFilterStoreKey() {
			return "disabled.search.filters.playAlbum";
		}

		/*
		 * (non-Javadoc)
		 * @see com.dalnonor.player.internal.ui.actions.ExistingElementSelectionDialog#getFilterActions()
		 */
		@Override
		protected ArrayList<ToggleFilterAction> getFilterActions() {
			// Four song-count ranges follow the inherited filters: 1 to 5, 6 to 10, 11 to 15 and
			// 16 up. They do not overlap, and an album with 0 songs matches none of them.
			ArrayList<ToggleFilterAction> result = super.getFilterActions();
			result.add(new ToggleFilterAction("Show albums with more then 15 songs", null,
					new SongCountFilter(16, Integer.MAX_VALUE)));
			result.add(new ToggleFilterAction("Show albums with 11 to 15 songs", null,
					new SongCountFilter(11, 15)));
			result.add(new ToggleFilterAction("Show albums with 6 to 10 songs", null,
					new SongCountFilter(6, 10)));
			result.add(new ToggleFilterAction("Show albums with 1 to 5 songs", null,
					new SongCountFilter(1, 5)));
			return result;
		}
	}

	public static IFilteredSelectionDialog<Album> createDialog(Shell shell, IStructuredLibrary library,
			boolean multiSelect, boolean searchEnabled) {
		// The label provider is required to turn matches into dialog text; the message documents
		// the ? and * wildcards.
		ExistingAlbumSelectionDialog dialog = new ExistingAlbumSelectionDialog(shell, library, multiSelect, searchEnabled);
		dialog.setLabelProvider(new EvolutionPlayerLabelProvider());
		dialog.setMessage("Select an album to play: (? = any character, * = any string)");
		dialog.setTitle("Play Album");
		return dialog;
	}

	private final Shell fShell;
	private final IStructuredLibrary fLibrary;
	private final MusicPlayerContoller fContoller;

	public PlayAlbumAction(Shell shell, IStructuredLibrary library, MusicPlayerContoller contoller) {
		setText("Play Album...");
		setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/search.gif"));
		setToolTipText("Press to search and play an album");
		fShell = shell;
		fLibrary = library;
		fContoller = contoller;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	@Override
	public void run() {
		// The cast holds because createDialog builds an ExistingAlbumSelectionDialog; multi-select
		// and search are both off here.
		ExistingAlbumSelectionDialog dialog = (ExistingAlbumSelectionDialog) createDialog(fShell, fLibrary, false, false);
		if (dialog.open() == Window.OK) {
			Object firstResult = dialog.getFirstResult();
			if (firstResult instanceof LocalAlbumSearchMatch) {
				Album album = ((LocalAlbumSearchMatch) firstResult).getAlbum();
				LocalMediaInfo[] songs = fLibrary.getSongs(album);
				// An album that has no songs leaves the player untouched.
				if (songs.length == 0) {
					return;
				}
				// Play album: activate album pinning (mode 2), pin all songs, then move on to the next song
				fContoller.setPinMode(MusicPlayerContoller.PIN_MODE_ALL_ALBUM);
				// Unlike PinAlbumAction.run, no song is skipped: every song of the chosen album is
				// pinned.
				for (LocalMediaInfo song : songs) {
					fContoller.addPinnedSong(song);
				}
				fContoller.next();
			} else if (firstResult instanceof SearchMatch) {
				// Any other SearchMatch is delegated to the inherited handleSearchMatchSelection.
				handleSearchMatchSelection((SearchMatch) firstResult);
			}
		}
	}

}
