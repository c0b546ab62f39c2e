/*
 * Provides an action that searches the library for a song in a filtered selection dialog and plays
 * the chosen one. The nested dialog limits the search to songs and offers toggle filters by
 * score-board rating. It also keeps a selection history in mementos keyed by integer media id.
 * createDialog adds a details label of file name and folder, and run() opens the dialog in
 * single-select mode. A song match is handed to the UI plugin's player controller, and other
 * search matches go to the inherited handler.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.search.LocalMediaSearchMatch;
import com.dalnonor.player.internal.ui.search.LocalMediaSearchProvider;
import com.dalnonor.player.ui.EvolutionPlayerLabelProvider;
import com.dalnonor.player.ui.dialogs.IFilteredSelectionDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

public class PlaySongAction extends LibraryAction {
	
	static final class ExistingSongsSelectionDialog extends
			ExistingElementSelectionDialog<LocalMediaInfo> {
		
		final ILibrary fLibrary;
		/**
		 * Taken from the core once at construction and read by every RatingFilter.
		 */
		private final IScoreBoard fScoreBoard;
		
		private final class RatingFilter extends
				ExistingElementSelectionDialog.SearchMatchFilter {
			private final IScoreBoard.Score fScore;
			
			public RatingFilter(final IScoreBoard.Score score) {
				this.fScore = score;
			}
			
			@Override
			public boolean handels(final SearchMatch match) {
				final LocalMediaInfo media = ((LocalMediaSearchMatch) match).getMedia();
				final IScoreBoard.Score score = ExistingSongsSelectionDialog.this.fScoreBoard
						.getScore(media.getId());
				if (score == this.fScore) { return true; }
				return false;
			}
			
			@Override
			public String getId() {
				// A null score needs its own id because getPoints() cannot be called on it. The
				// other ids embed the score's points.
				if (this.fScore == null) { return "com.dalnonor.player.filter.score.unscored"; }
				return "com.dalnonor.player.filter.score." + this.fScore.getPoints();
			}
		}
		
		public ExistingSongsSelectionDialog(final Shell shell, final ILibrary libary,
				final boolean multi, final boolean search) {
			super(shell, multi, search);
			this.fLibrary = libary;
			this.fScoreBoard = EvolutionPlayerCore.getScoreBoard();
			setSelectionHistory(new FilteredItemsSelectionDialog.SelectionHistory() {
				
				private final EvolutionPlayerLabelProvider fEvolutionPlayerLabelProvider = new EvolutionPlayerLabelProvider();
				private final ArrayList<Integer> fHidden = new ArrayList<Integer>();
				
				@Override
				protected Object restoreItemFromMemento(final IMemento memento) {
					// A missing id yields null, and so does any id whose media is not a
					// LocalMediaInfo, null included. Such entries are dropped from the restored
					// history.
					final Integer id = memento.getInteger("id");
					if (id == null) { return null; }
					final MediaInfo info = ExistingSongsSelectionDialog.this.fLibrary
							.getMedia(new MediaId(id));
					if (!(info instanceof LocalMediaInfo)) { return null; }
					final LocalMediaInfo localMediaInfo = (LocalMediaInfo) info;
					// A known song whose file no longer exists is left out of the list. Its id is
					// kept in fHidden so that save() writes it again.
					if (!localMediaInfo.getFile().exists()) {
						this.fHidden.add(id);
						return null;
					}
					final String label = this.fEvolutionPlayerLabelProvider.getText(localMediaInfo);
					final Image image = this.fEvolutionPlayerLabelProvider.getImage(localMediaInfo);
					return new LocalMediaSearchMatch(label, image, localMediaInfo,
							new LocalMediaSearchProvider());
				}
				
				@Override
				public void save(final IMemento memento) {
					// The superclass writes the visible entries first. Hidden ids are then added
					// as children of the history root node under the same "id" key that
					// restoreItemFromMemento reads.
					super.save(memento);
					// keep history entries of songs whose files are currently missing
					final IMemento historyMemento = memento.getChild("historyRootNode");
					for (final Integer hiddenSong : this.fHidden) {
						final IMemento elementMemento = historyMemento.createChild("infoNode");
						elementMemento.putInteger("id", hiddenSong);
					}
				}
				
				@Override
				protected void storeItemToMemento(final Object item, final IMemento memento) {
					if (!(item instanceof LocalMediaSearchMatch)) { return; }
					// Restore rebuilds the id with new MediaId(id). The round trip therefore
					// holds only while hashCode() yields the value the id was constructed with.
					memento.putInteger("id", ((LocalMediaSearchMatch) item).getMedia().getId()
							.hashCode());
				}
			});
		}
		
		@Override
		protected String getSelectionHistoryKey() {
			return "song_selection_history";
		}
		
		@Override
		protected SearchType getSearchType() {
			return SearchType.SONG;
		}
		
		public List<LocalMediaInfo> openDialog() {
			// Returns null on cancel. Otherwise it returns the selected songs, skipping non-song
			// elements, so the list may be empty.
			if (open() == Window.OK) {
				final ArrayList<LocalMediaInfo> result = new ArrayList<LocalMediaInfo>();
				for (final Object element : getResult()) {
					if (element instanceof LocalMediaSearchMatch) {
						result.add(((LocalMediaSearchMatch) element).getMedia());
					}
				}
				return result;
			}
			return null;
		}
		
		@Override
		protected ArrayList<ToggleFilterAction> getFilterActions() {
			final ArrayList<ToggleFilterAction> result = super.getFilterActions();
			// Five rated filters plus one for unrated songs. Each rated filter reuses the icon of
			// the matching RateSongAction rating.
			result.add(new ToggleFilterAction("Show very high rated songs", RateSongAction.Rating.VERY_GOOD
					.getIcon(), new RatingFilter(IScoreBoard.Score.VERY_GOOD)));
			result.add(new ToggleFilterAction("Show high rated songs", RateSongAction.Rating.GOOD
					.getIcon(), new RatingFilter(IScoreBoard.Score.GOOD)));
			result.add(new ToggleFilterAction("Show medium rated songs", RateSongAction.Rating.MEDIUM
					.getIcon(), new RatingFilter(IScoreBoard.Score.MEDIUM)));
			result.add(new ToggleFilterAction("Show low rated songs", RateSongAction.Rating.BAD.getIcon(),
					new RatingFilter(IScoreBoard.Score.BAD)));
			result.add(new ToggleFilterAction("Show very low rated songs", RateSongAction.Rating.VERY_BAD
					.getIcon(), new RatingFilter(IScoreBoard.Score.VERY_BAD)));
			result.add(new ToggleFilterAction("Show unrated songs", null, new RatingFilter(null)));
			return result;
		}
		
		@Override
		protected String getFilterStoreKey() {
			return "disabled.search.filters.playSong";
		}
	}
	
	public static IFilteredSelectionDialog<LocalMediaInfo> createDialog(final Shell shell,
			final ILibrary library, final boolean multi, final boolean search) {
		
		final ExistingElementSelectionDialog<LocalMediaInfo> dialog = new ExistingSongsSelectionDialog(
				shell, library, multi, search);
		dialog.setLabelProvider(new EvolutionPlayerLabelProvider());
		// Details show the file name and then its parent directory, so /music/a/b.ogg appears as
		// "b.ogg - /music/a". Other elements fall back to the shared label text.
		dialog.setDetailsLabelProvider(new LabelProvider() {
			@Override
			public String getText(final Object element) {
				if (element instanceof LocalMediaSearchMatch) {
					final File file = ((LocalMediaSearchMatch) element).getMedia().getFile();
					return file.getName() + " - " + file.getParent();
				}
				return new EvolutionPlayerLabelProvider().getText(element);
			}
		});
		dialog.setTitle("Play Song");
		dialog.setMessage("Select a song to play: (? = any character, * = any string)");
		return dialog;
	}
	
	private final Shell fShell;
	private final ILibrary fLibrary;
	
	public PlaySongAction(final Shell shell) {
		super();
		setText("Play Song...");
		setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/search.gif"));
		setToolTipText("Press to search and play a song");
		// The library comes from the core rather than from a constructor argument.
		this.fLibrary = EvolutionPlayerCore.getLibrary();
		this.fShell = shell;
	}
	
	@Override
	public void run() {
		// The cast holds because createDialog always returns an ExistingSongsSelectionDialog.
		// Multi-select and search are both off.
		final ExistingElementSelectionDialog<LocalMediaInfo> dialog = (ExistingElementSelectionDialog<LocalMediaInfo>) createDialog(
				this.fShell, this.fLibrary, false, false);
		if (dialog.open() == Window.OK) {
			final Object firstResult = dialog.getFirstResult();
			if (firstResult instanceof LocalMediaSearchMatch) {
				final LocalMediaInfo info = ((LocalMediaSearchMatch) firstResult).getMedia();
				// A song match is played at once through the plugin's shared controller, with no
				// pinning.
				EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller().play(info);
			} else if (firstResult instanceof SearchMatch) {
				handleSearchMatchSelection((SearchMatch) firstResult);
			}
		}
	}
}
