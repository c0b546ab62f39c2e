/*
 * Offers an action that lets the user pick an artist from the library in a filtered search dialog
 * and then plays that artist's songs. The nested dialog limits the search to artists, adds toggle
 * filters by song count, and keeps a selection history in mementos. createDialog builds the dialog
 * and sets its label provider and texts. run() opens the dialog, puts the controller in artist pin
 * mode, pins every library song of the chosen artist and then calls next(). Matches that are not
 * artists go to the inherited search-match handler.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.search.LocalArtistSearchMatch;
import com.dalnonor.player.internal.ui.search.LocalMediaSearchProvider;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;
import com.dalnonor.player.ui.dialogs.IFilteredSelectionDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

public class PlayArtistAction extends LibraryAction {
	
	/**
	 * Filtered selection dialog restricted to artists. fLibrary is set in the constructor before
	 * the selection history is installed, and both the song-count filters and the history restore
	 * read it.
	 */
	public static final class ExistingArtistSelectionDialog extends
			ExistingElementSelectionDialog<Artist> {
		
		final IStructuredLibrary fLibrary;
		
		private final class SongCountFilter extends
				ExistingElementSelectionDialog.SearchMatchFilter {
			private final int fHighCount;
			private final int fLowCount;
			
			public SongCountFilter(final int lowCount, final int hightCount) {
				this.fLowCount = lowCount;
				this.fHighCount = hightCount;
			}
			
			@Override
			public String getId() {
				// The id carries only the upper bound. The four filters below get distinct ids
				// (2147483647, 15, 10, 5) because their upper bounds differ.
				return "song.count.filter." + this.fHighCount;
			}
			
			@Override
			public boolean handels(final SearchMatch match) {
				final Artist artist = ((LocalArtistSearchMatch) match).getArtist();
				final LocalMediaInfo[] songs = ExistingArtistSelectionDialog.this.fLibrary
						.getSongs(artist);
				if (songs.length >= this.fLowCount && songs.length <= this.fHighCount) {
					return true;
				}
				return false;
			}
			
		}
		
		public ExistingArtistSelectionDialog(final Shell shell, final IStructuredLibrary library,
				final boolean multiSelect, final boolean searchEnabled) {
			super(shell, multiSelect, searchEnabled);
			this.fLibrary = library;
			// History entries store only the artist name and are rebuilt as artist search matches
			// when the history is read.
			setSelectionHistory(new FilteredItemsSelectionDialog.SelectionHistory() {
				
				private final EvolutionPlayerLabelProvider fEvolutionPlayerLabelProvider = new EvolutionPlayerLabelProvider();
				private final ArrayList<String> fHidden = new ArrayList<String>();
				
				@Override
				protected Object restoreItemFromMemento(final IMemento memento) {
					final String name = memento.getString("artistName");
					if (name == null) { return null; }
					final Artist artist = new Artist(name);
					final Album[] albums = ExistingArtistSelectionDialog.this.fLibrary
							.getAlbums(artist);
					// An artist with no albums in the library is not shown. Its name is kept in
					// fHidden so that save() writes it back and the entry is not lost from the
					// stored history.
					if (albums.length == 0) {
						this.fHidden.add(name);
						return null;
					}
					final String label = this.fEvolutionPlayerLabelProvider.getText(artist);
					return new LocalArtistSearchMatch(label, artist, new LocalMediaSearchProvider());
				}
				
				@Override
				public void save(final IMemento memento) {
					// The superclass writes the visible entries first. The hidden names are then
					// appended as children of the history root node, which super.save is expected
					// to have created.
					super.save(memento);
					// keep history entries of artists that are currently not in the library
					final IMemento historyMemento = memento.getChild("historyRootNode");
					for (final String hiddenArtist : this.fHidden) {
						final IMemento elementMemento = historyMemento.createChild("infoNode");
						elementMemento.putString("artistName", hiddenArtist);
					}
				}
				
				@Override
				protected void storeItemToMemento(final Object item, final IMemento memento) {
					// Only artist matches are recorded. Any other item leaves the memento without
					// an artistName, and restoreItemFromMemento answers such an entry with null.
					if (!(item instanceof LocalArtistSearchMatch)) { return; }
					memento.putString("artistName", ((LocalArtistSearchMatch) item).getArtist()
							.getArtistName());
				}
			});
		}
		
		@Override
		protected String getSelectionHistoryKey() {
			return "artist_selection_history";
		}
		
		@Override
		protected SearchType getSearchType() {
			return SearchType.ARTIST;
		}
		
		@Override
		protected ArrayList<ToggleFilterAction> getFilterActions() {
			final ArrayList<ToggleFilterAction> result = super.getFilterActions();
			// Integer.MAX_VALUE serves as an open upper bound for 16 and more songs. The ranges
			// 1-5, 6-10, 11-15 and 16+ do not overlap, and an artist with zero songs falls into
			// none of them.
			result.add(new ToggleFilterAction("Show artists with more then 15 songs", null,
					new SongCountFilter(16, Integer.MAX_VALUE)));
			result.add(new ToggleFilterAction("Show artists with 11 to 15 songs", null,
					new SongCountFilter(11, 15)));
			result.add(new ToggleFilterAction("Show artists with 6 to 10 songs", null,
					new SongCountFilter(6, 10)));
			result.add(new ToggleFilterAction("Show artists with 1 to 5 songs", null,
					new SongCountFilter(1, 5)));
			return result;
		}
		
		public List<Artist> openDialog() {
			// Returns null when the dialog is cancelled. Otherwise it returns the selected
			// artists, skipping result elements that are not artist matches, so the list may be
			// empty.
			if (open() == Window.OK) {
				final ArrayList<Artist> result = new ArrayList<Artist>();
				for (final Object element : getResult()) {
					if (element instanceof LocalArtistSearchMatch) {
						result.add(((LocalArtistSearchMatch) element).getArtist());
					}
				}
				return result;
			}
			return null;
		}
		
		@Override
		protected String getFilterStoreKey() {
			return "disabled.search.filters.playArtist";
		}
		
	}
	
	/**
	 * Always returns an ExistingArtistSelectionDialog, which is what lets run() cast the result
	 * back to that type.
	 */
	public static IFilteredSelectionDialog<Artist> createDialog(final Shell shell,
			final IStructuredLibrary library, final boolean multiSelect,
			final boolean searchEnabled) {
		final ExistingArtistSelectionDialog dialog = new ExistingArtistSelectionDialog(shell,
				library, multiSelect, searchEnabled);
		dialog.setLabelProvider(new EvolutionPlayerLabelProvider());
		dialog.setMessage("Select an artist to play: (? = any character, * = any string)");
		dialog.setTitle("Play Artist");
		return dialog;
	}
	
	private final Shell fShell;
	private final IStructuredLibrary fLibrary;
	private final MusicPlayerContoller fContoller;
	
	public PlayArtistAction(final Shell shell, final IStructuredLibrary library,
			final MusicPlayerContoller contoller) {
		super();
		setText("Play Artist...");
		setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/search.gif"));
		setToolTipText("Press to search and play an artist");
		this.fShell = shell;
		this.fLibrary = library;
		this.fContoller = contoller;
	}
	
	@Override
	public void run() {
		// Single selection with search disabled, and only the first result is used.
		final ExistingArtistSelectionDialog dialog = (ExistingArtistSelectionDialog) createDialog(
				this.fShell, this.fLibrary, false, false);
		if (dialog.open() == Window.OK) {
			final Object firstResult = dialog.getFirstResult();
			if (firstResult instanceof LocalArtistSearchMatch) {
				final Artist artist = ((LocalArtistSearchMatch) firstResult).getArtist();
				// The pin mode is set first, then every library song of the artist is pinned, and
				// next() comes last. If the artist has no songs, nothing is pinned but next() is
				// still called.
				this.fContoller.setPinMode(MusicPlayerContoller.PIN_MODE_ALL_ARTIST);
				for (final LocalMediaInfo song : this.fLibrary.getSongs(artist)) {
					this.fContoller.addPinnedSong(song);
				}
				this.fContoller.next();
			} else if (firstResult instanceof SearchMatch) {
				handleSearchMatchSelection((SearchMatch) firstResult);
			}
		}
	}
}
