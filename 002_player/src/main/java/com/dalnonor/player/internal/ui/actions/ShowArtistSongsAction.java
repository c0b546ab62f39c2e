/*
 * Shows a drop-down of all library songs by the artist now playing and plays the one picked. A
 * play listener on the controller enables the action only while that artist has more than one song
 * and sets a matching tooltip. run builds a pop-up menu under the parent control from the
 * controller's current song. It then blocks in an event loop until the menu closes.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class ShowArtistSongsAction extends Action implements IAction {

	private final Control fParent;
	private final MusicPlayerContoller fContoller;
	private final IStructuredLibrary fLibrary;

	public ShowArtistSongsAction(MusicPlayerContoller contoller,
			final IStructuredLibrary library, Control parent) {
		super(
				"Show Albums", EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/dropdown.gif")); //$NON-NLS-1$

		this.fContoller = contoller;
		// The listener reads the library parameter, not fLibrary, because the field is only
		// assigned after this registration.
		this.fContoller.addPlayListener(new PlayAdapter() {

			@Override
			public void playing(LocalMediaInfo info) {
				Artist artist = Artist.createFromMedia(info);
				LocalMediaInfo[] songs = library.getSongs(artist);
				// For example, an artist with 3 songs enables the action with the tooltip "Press
				// to see all 3 songs from ..."; an artist with 1 song disables it and says it has
				// only one song.
				setEnabled(songs.length > 1);
				if (isEnabled()) {
					setToolTipText("Press to see all " + songs.length + " songs from " + artist.getArtistName());//$NON-NLS-1$//$NON-NLS-2$
				} else {
					setToolTipText(artist.getArtistName()
							+ " has only one song"); //$NON-NLS-1$
				}
			}

			@Override
			public void stopped() {
				setEnabled(false);
			}

		});

		this.fLibrary = library;
		this.fParent = parent;
	}

	@Override
	public void run() {
		Shell shell = this.fParent.getShell();
		Menu menu = new Menu(shell);

		Artist artist = Artist.createFromMedia(this.fContoller.getCurrent());
		LocalMediaInfo[] songs = this.fLibrary.getSongs(artist);
		for (final LocalMediaInfo song : songs) {
			String songName = song.getSongName();
			// Without a song name, the file name is used. For example, song Intro from album
			// First, track 3, is labelled "Intro - First (track 3)", and a track number of -1
			// drops the track suffix.
			if (songName == null) {
				songName = song.getFile().getName();
			}
			Album album = Album.createFromMedia(song);
			songName += " - " + album.getAlbumName(); //$NON-NLS-1$
			if (song.getTrackNumber() != -1) {
				songName += " (track " + song.getTrackNumber() + ")"; //$NON-NLS-1$//$NON-NLS-2$
			}

			MenuItem item = new MenuItem(menu, SWT.PUSH);
			item.setText(songName);
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					ShowArtistSongsAction.this.fContoller.play(song);
				}
			});
		}

		Rectangle bounds = this.fParent.getBounds();
		// Bounds are relative to the parent's parent, so that composite converts them to screen
		// coordinates; the menu appears 20 pixels left of the control and 5 pixels below its
		// bottom edge.
		Point location = this.fParent.getParent().toDisplay(bounds.x - 20,
				bounds.y + bounds.height + 5);
		menu.setLocation(location.x, location.y);
		menu.setVisible(true);

		// Dispatching events here keeps run from returning until the menu is hidden or disposed.
		while (!menu.isDisposed() && menu.isVisible()) {
			if (!DisplayUtils.getDisplay().readAndDispatch()) {
				DisplayUtils.getDisplay().sleep();
			}
		}
	}

}
