/*
 * Check-box action that toggles artist pin mode for the song that is playing. A play listener
 * refreshes it on each new song and pin change, and disables it on stop. run either enters artist
 * pin mode and pins every other song by the current artist, or resets pin mode to none, and then
 * refreshes through the same update path.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;
import com.dalnonor.player.internal.ui.player.PlayAdapter;

import org.eclipse.jface.action.Action;

/**
 * Toggle pin mode for the currently playing artist.
 */
public class PinArtistAction extends Action {

	private final MusicPlayerContoller fContoller;
	private final IStructuredLibrary fLibrary;

	public PinArtistAction(MusicPlayerContoller contoller, IStructuredLibrary library) {
		super("Play all Songs", AS_CHECK_BOX);
		fContoller = contoller;
		fLibrary = library;
		setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/pin.gif"));
		// Disabled until a playing event provides a song whose artist can be counted.
		setEnabled(false);
		fContoller.addPlayListener(new PlayAdapter() {
			@Override
			public void playing(LocalMediaInfo info) {
				update(info);
			}

			@Override
			public void stopped() {
				// Only the enabled state changes on stop; the check mark and tooltip keep their
				// last values.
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

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		// Pin mode 1 pins the artist
		if (fContoller.getPinMode() != MusicPlayerContoller.PIN_MODE_ALL_ARTIST) {
			fContoller.setPinMode(MusicPlayerContoller.PIN_MODE_ALL_ARTIST);
			// Pin all the songs for the current artist
			LocalMediaInfo current = fContoller.getCurrent();
			Artist artist = Artist.createFromMedia(current);
			LocalMediaInfo[] infos = fLibrary.getSongs(artist);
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

	private void update(LocalMediaInfo info) {
		if (info == null) {
			// With no song, the action keeps whatever state it had.
			return;
		}
		Artist artist = Artist.createFromMedia(info);
		boolean isPinned = fContoller.getPinMode() == MusicPlayerContoller.PIN_MODE_ALL_ARTIST;
		if (isPinned) {
			setToolTipText("Press to stop listening to " + artist.getArtistName());
			setChecked(true);
			setEnabled(true);
		} else {
			int songcount = fLibrary.getSongs(artist).length;
			// Enabled only for an artist with two or more songs; with exactly 1, the tooltip says
			// the artist has only one song.
			setEnabled(songcount > 1);
			if (isEnabled()) {
				setToolTipText("Press to listen to all " + songcount + " songs from " + artist.getArtistName());
			} else {
				setToolTipText(artist.getArtistName() + " has only one song");
			}
			setChecked(false);
		}
	}

}
