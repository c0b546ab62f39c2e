/*
 * Shows a pop-up menu of every album by the artist of the song now playing, and starts the album
 * the user picks. A play listener enables the action only while that artist has more than one
 * album in the library and updates its tooltip; stopping playback disables it. run builds a new
 * menu under the parent control, one item per album with its song count, and runs the event loop
 * until the menu closes. Picking an item pins all of that album's songs in the controller, then
 * calls next().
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

/**
 * Action to show a menu with the albums of the current artist
 */
public class ShowAlbumsAction extends Action implements IAction {

	private final Control fParent;
	private final MusicPlayerContoller fContoller;
	private final IStructuredLibrary fLibrary;


	public ShowAlbumsAction(MusicPlayerContoller contoller, IStructuredLibrary library, Control parent) {
		super("Show Albums", EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/enabledActions/dropdown.gif"));		
		fContoller = contoller;
		fContoller.addPlayListener(new PlayAdapter() {

			@Override
			public void playing(LocalMediaInfo info) {
				Artist artist = Artist.createFromMedia(info);
				Album[] albums =  fLibrary.getAlbums(artist);
				// There is nothing to choose from a single album, so the action is disabled and
				// the tooltip says so. With 3 albums the tooltip reads "Press to see all 3 albums
				// from " followed by the artist's name.
				setEnabled(albums.length > 1);
				if (isEnabled())
					setToolTipText("Press to see all " + albums.length + " albums from " + artist.getArtistName());
				else
					setToolTipText(artist.getArtistName() + " has only one album");
			}
			@Override
			public void stopped() {
				setEnabled(false);
			}
		});
		fLibrary = library;
		fParent = parent;
	}

	@Override
	public void run() {
		Shell shell = fParent.getShell();
		Menu menu = new Menu(shell);
		
		// Looks the albums up again from the controller's current song when clicked, so the menu
		// reflects the library now rather than at the last playing event.
		Artist artist = Artist.createFromMedia(fContoller.getCurrent());
		Album[] albums =  fLibrary.getAlbums(artist);
		
		for (final Album album : albums) {
			MenuItem item = new MenuItem(menu, SWT.PUSH);
			String albumName = album.getAlbumName();
			// Albums without a name still get a readable menu entry.
			if (albumName == null)
				albumName = "Unknown Album";
			LocalMediaInfo[] songs = fLibrary.getSongs(album);
			// Picks singular or plural: 1 song gives "(1 song)" and 12 give "(12 songs)".
			if (songs.length == 1){
				item.setText(albumName + " (" + songs.length + " song)");
			}
			else {
				item.setText(albumName + " (" + songs.length + " songs)");
			}
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Reads the songs again when the item is chosen, and ignores an album that has
					// no songs by then. Pin mode is set to the whole album before the songs are
					// pinned, and next() is called only after all of them are added.
					LocalMediaInfo[] songs =  fLibrary.getSongs(album);
					if (songs.length == 0)
						return;
					
					fContoller.setPinMode(MusicPlayerContoller.PIN_MODE_ALL_ALBUM);

					for (LocalMediaInfo song : songs) {
						fContoller.addPinnedSong(song);
					}
					fContoller.next();
				}
			});
		}
		
		Rectangle bounds = fParent.getBounds();
		// Places the menu 20 pixels left of and 5 pixels below the control's bottom-left corner.
		// getBounds is relative to the control's parent, so that parent converts the point to
		// display coordinates.
		Point location = fParent.getParent().toDisplay(bounds.x - 20, bounds.y + bounds.height + 5);
		menu.setLocation(location.x, location.y);
		menu.setVisible(true);

		// A nested event loop keeps run from returning until the menu is hidden or disposed; sleep
		// waits while no events are pending.
		while (!menu.isDisposed() && menu.isVisible()) {
			if (!DisplayUtils.getDisplay().readAndDispatch()) {
				DisplayUtils.getDisplay().sleep();
			}	
		}
		// Each run builds a new menu, so the closed one is released.
		if (!menu.isDisposed()) {
			menu.dispose();
		}
	}
}
