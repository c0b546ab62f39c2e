/*
 * Check-box action that toggles album pin mode for the song that is playing. A play listener keeps
 * its check mark, enabled state and tooltip in step with the controller. run either enters album
 * pin mode and pins the album's other songs, or resets pin mode to none, and then refreshes
 * through the same update path.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;

import org.eclipse.jface.action.Action;

/**
 * Pin the currently played album.
 */
public class PinAlbumAction extends Action {

	private final MusicPlayerContoller fContoller;
	private final IStructuredLibrary fLibrary;

	public PinAlbumAction(MusicPlayerContoller contoller, IStructuredLibrary library) {
		super("Play all Songs", AS_CHECK_BOX);
		fContoller = contoller;
		fLibrary = library;
		setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/pin.gif"));
		// Stays disabled until a playing event supplies a song to inspect.
		setEnabled(false);
		fContoller.addPlayListener(new PlayAdapter() {
			@Override
			public void playing(LocalMediaInfo info) {
				update(info);
			}

			@Override
			public void stopped() {
				// Stopping only disables the action; the check mark and tooltip keep their last
				// values.
				setEnabled(false);
			}

			@Override
			public void pinned(int mode) {
				// The pinned event carries only the mode, so the song is read back from the
				// controller.
				update(fContoller.getCurrent());
			}
		});
	}

	private void update(LocalMediaInfo info) {
		if (info == null) {
			// With no song, the previous state is left unchanged.
			return;
		}
		Album album = Album.createFromMedia(info);
		// Pin mode 2 pins the album
		boolean isPinned = fContoller.getPinMode() == MusicPlayerContoller.PIN_MODE_ALL_ALBUM;
		if (isPinned) {
			setToolTipText("Press to stop listening to " + album.getAlbumName());
			setEnabled(true);
		} else {
			LocalMediaInfo[] songs = fLibrary.getSongs(album);
			// Pinning a one-song album would add nothing, so two or more songs are required; for
			// example, 1 song gives the "contains only one song" tooltip and a disabled action.
			setEnabled(songs.length > 1);
			if (isEnabled()) {
				setToolTipText("Press to listen to all " + songs.length + " songs from " + album.getAlbumName());
			} else {
				setToolTipText(album.getAlbumName() + " contains only one song");
			}
		}
		setChecked(isPinned);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	@Override
	public void run() {
		if (fContoller.getPinMode() != MusicPlayerContoller.PIN_MODE_ALL_ALBUM) {
			fContoller.setPinMode(MusicPlayerContoller.PIN_MODE_ALL_ALBUM);
			// Pin all the songs for the current album
			LocalMediaInfo current = fContoller.getCurrent();
			Album album = Album.createFromMedia(current);
			LocalMediaInfo[] infos = fLibrary.getSongs(album);
			for (int i = 0; i < infos.length; i++) {
				// Do not pin the currently playing song
				if (!infos[i].getId().equals(current.getId())) {
					fContoller.addPinnedSong(infos[i]);
				}
			}
		} else {
			fContoller.setPinMode(MusicPlayerContoller.PIN_MODE_NONE);
		}
		update(fContoller.getCurrent());
	}

}
