/*
 * Bans the artist of the one selected media item and marks that artist's local songs as very bad
 * in the client's score board. selectionChanged enables the action only for a suitable selection,
 * and run relies on that by casting the selection without checks. run asks for confirmation and
 * collects the matching library songs. It asks a second question only if some of those songs
 * already have a score, records the ban in the core plugin's banned-media list, and then writes
 * the scores.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.network.IClient;
import com.dalnonor.player.internal.core.CorePlugin;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

public class BanArtistAction extends WorkbenchSelectionAction {

	private final Shell fShell;

	public BanArtistAction(final IWorkbenchWindow window) {
		super(window);
		fShell = window.getShell();
		setText("Never Play Artist");
	}

	@Override
	protected void selectionChanged(final ISelection selection) {
		setEnabled(canEnable(selection));
	}

	/**
	 * True only for a structured selection of exactly one MediaInfo whose artist name is not null;
	 * run depends on all of these holding.
	 */
	private boolean canEnable(final ISelection selection) {
		if (!(selection instanceof StructuredSelection)) {
			return false;
		}

		final StructuredSelection structuredSelection = (StructuredSelection) selection;

		if (structuredSelection.size() != 1) {
			return false;
		}

		final Object element = structuredSelection.getFirstElement();

		if (!(element instanceof MediaInfo)) {
			return false;
		}

		final MediaInfo mediaInfo = (MediaInfo) element;

		if (mediaInfo.getArtistName() == null) {
			return false;
		}

		return true;
	}

	@Override
	public void run() {

		final MediaInfo info = (MediaInfo) ((StructuredSelection) getSelection())
				.getFirstElement();

		final String artistName = info.getArtistName();

		if (!MessageDialog
				.openQuestion(
						fShell,
						"Ban Artist",
						"Are you sure that you never want to listen to '"
								+ artistName
								+ "' again? This will also prevent downloading songs form this artist in the future.")) {
			return;
		}

		final IClient client = EvolutionPlayerCore.getClient();

		final ILibrary library = EvolutionPlayerCore.getLibrary();

		final LocalMediaInfo[] localMediaList = library.getMedias();

		final LocalMediaInfo[] filteredMediaList = getSongsFrom(localMediaList,
				artistName);

		final IWritableScoreBoard scoreBoard = client.getScoreBoard();

		final boolean hasVotedSongs = hasVotedSongs(filteredMediaList,
				scoreBoard);

		// Stays true when no matching song has a score, so the second question is skipped and
		// every matching song gets scored.
		boolean banVotedSongs = true;

		if (hasVotedSongs) {
			banVotedSongs = MessageDialog
					.openQuestion(
							fShell,
							"Ban Artist",
							"You have voted for some songs of the artist '"
									+ artistName
									+ "'. Do you also want to ban the songs you have voted for?");
		}

		// The artist is banned whatever the second answer was; that answer only decides whether
		// songs already scored are overwritten.
		CorePlugin.getDefault().getBannedMedias().banArtist(artistName);

		for (final LocalMediaInfo localMediaInfo : filteredMediaList) {

			final MediaId id = localMediaInfo.getId();

			// Example: songs A (already scored) and B (unscored). Answering No keeps A's score and
			// gives only B VERY_BAD; answering Yes gives both VERY_BAD.
			if (banVotedSongs || scoreBoard.getScore(id) == null) {
				// not want to listen to this song
				scoreBoard.score(localMediaInfo.getId(), IScoreBoard.Score.VERY_BAD);
			}
		}

	}

	private boolean hasVotedSongs(final LocalMediaInfo[] mediaList,
			final IWritableScoreBoard scoreBoard) {
		for (final LocalMediaInfo localMedia : mediaList) {
			if (scoreBoard.getScore(localMedia.getId()) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches names ignoring case, so 'abba' matches 'ABBA'; entries with a null artist name never
	 * match, since equalsIgnoreCase returns false for null. Returns an empty array when nothing
	 * matches.
	 */
	private LocalMediaInfo[] getSongsFrom(final LocalMediaInfo[] mediaList,
			final String containingArtistName) {
		final ArrayList<LocalMediaInfo> result = new ArrayList<LocalMediaInfo>();
		for (final LocalMediaInfo localMediaInfo : mediaList) {
			final String artistName = localMediaInfo.getArtistName();
			if (containingArtistName.equalsIgnoreCase(artistName)) {
				result.add(localMediaInfo);
			}
		}
		return result.toArray(new LocalMediaInfo[result.size()]);
	}
}
