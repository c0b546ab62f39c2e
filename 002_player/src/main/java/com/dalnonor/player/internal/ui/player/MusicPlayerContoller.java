/*
 * Drives playback for the UI: it picks the next song, gets a player for it from the provider
 * registry, and passes player and state events on to registered listeners. Songs come first from
 * the upcoming queue, then from forward steps in the play history, then from the play list. Each
 * song taken from the queue or play list is recorded in the history so previous() can step back.
 * next(), previous() and play() all end in playCurrent(), which opens and starts the player and
 * falls through to next() when a song can't be played, while the player's callback keeps
 * fTimePlayed current and calls next() when a song finishes.
 */
package com.dalnonor.player.internal.ui.player;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.core.media.PlayList;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.ui.musicplayer.IMusicPlayerController;
import com.dalnonor.player.ui.musicplayer.MusicPlayer;
import com.dalnonor.player.ui.musicplayer.MusicPlayerProvider;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.SafeRunnable;

public class MusicPlayerContoller implements IMusicPlayerController {

	/**
	 * Zero means pin mode is off; any other value turns it on, allows addPinnedSong, and is
	 * switched back to zero by getNext once the upcoming queue runs dry.
	 */
	public static final int PIN_MODE_NONE = 0;
	public static final int PIN_MODE_ALL_ARTIST = 1;
	public static final int PIN_MODE_ALL_ALBUM = 2;

	/**
	 * Song being played, or null after stop or when nothing was left to play.
	 */
	private LocalMediaInfo fCurrent;
	/**
	 * Set by playCurrent and cleared by stop, next and previous; controls that need a player do
	 * nothing or return false while it is null.
	 */
	public MusicPlayer fPlayer;
	private final ListenerList fPlayListeners;
	private final PlayHistory fPlayHistory;
	private final PlayList fPlayList;
	/**
	 * Songs queued by play, pushSong and addPinnedSong, taken from the front by getNext; every
	 * access is guarded by the list's own monitor.
	 */
	private final LinkedList<LocalMediaInfo> fUpcommings;

	private boolean fIsPaused;
	/**
	 * Milliseconds into the current song as reported by the player callback; -1 before anything
	 * has played and 0 right after a song starts.
	 */
	private long fTimePlayed;
	private int fPinMode;
	/**
	 * Volume from 0 to 100, kept across songs and applied to each new player before it opens.
	 */
	public int fVolume;

	/**
	 * Listener type that also hears pin-mode changes; setPinMode casts every registered listener
	 * to it.
	 */
	public static abstract class MusicPlayerControllerListenerExt extends
			MusicPlayerControllerListener {
		public abstract void pinned(int pinMode);
	}

	public MusicPlayerContoller(PlayList playList) {
		fPlayList = playList;
		fPlayListeners = new ListenerList();
		fPlayHistory = new PlayHistory();
		fUpcommings = new LinkedList<LocalMediaInfo>();
		fPinMode = PIN_MODE_NONE;

		fTimePlayed = -1;
		fVolume = 100;
	}

	/**
	 * Appends to the upcoming queue, but only while a pin mode is active; otherwise it throws
	 * IllegalArgumentException.
	 */
	public void addPinnedSong(LocalMediaInfo song) {
		if (fPinMode == PIN_MODE_NONE)
			throw new IllegalArgumentException("Player needs to be in pin mode");
		pushSong(song);
	}

	public void pushSong(LocalMediaInfo song) {
		synchronized (fUpcommings) {
			fUpcommings.add(song);
		}
	}

	public int getPinMode() {
		return fPinMode;
	}

	/**
	 * Switching mode drops anything still queued, then tells each listener the new mode, so every
	 * registered listener must be a MusicPlayerControllerListenerExt.
	 */
	public void setPinMode(int pinMode) {
		synchronized (fUpcommings) {
			fUpcommings.clear();
		}

		fPinMode = pinMode;

		for (final Object listener  : fPlayListeners.getListeners()) {
			((MusicPlayerControllerListenerExt) listener).pinned(pinMode);
		}
	}

	public LocalMediaInfo getCurrent() {
		return fCurrent;
	}

	public long getTimePlayed() {
		return fTimePlayed;
	}

	/**
	 * Call this method to manually start the playing. If the player is not
	 * already playing, this calls {@link #next()}.
	 */
	public void start() {
		fIsPaused = false;
		// Only begins playback when no player is open; an existing player is left as it is.
		if (fPlayer != null) {
			return;
		}
		next();
	}

	/**
	 * Will stop the current player
	 */
	public void stop() {
		fIsPaused = false;
		if (fPlayer == null)
			return;

		fPlayer.stop();
		// Progress is reset to 0 of 0 before the player is dropped, then each listener is told
		// playback stopped.
		notifyProgress(0, 0);
		fPlayer = null;
		fCurrent = null;
		for (final Object l : fPlayListeners.getListeners()) {
			final MusicPlayerControllerListener listener = (MusicPlayerControllerListener) l;
			SafeRunner.run(new ISafeRunnable() {
				public void handleException(Throwable exception) {
					EvolutionPlayerUIPlugin.log(exception);
				}
				public void run() throws Exception {
					listener.stopped();
				}
			});
		}

	}

	public boolean canPause() {
		if (fPlayer == null)
			return false;
		return fPlayer.canPause();
	}

	public void pause() {
		// Does nothing without a player or when the player cannot pause, leaving the pause flag
		// unchanged.
		if (!canPause())
			return;
		fIsPaused = true;
		if (fPlayer == null)
			return;
		fPlayer.pause();
		for (final Object l : fPlayListeners.getListeners()) {
			final MusicPlayerControllerListener listener = (MusicPlayerControllerListener) l;
			SafeRunner.run(new ISafeRunnable() {
				public void handleException(Throwable exception) {
					EvolutionPlayerUIPlugin.log(exception);
				}
				public void run() throws Exception {
					listener.setPaused(true);
				}
			});
		}
	}

	public void resume() {
		if (!fIsPaused)
			return;
		// The flag is cleared before the null check, so a pause is forgotten even when no player
		// is open.
		fIsPaused = false;
		if (fPlayer == null)
			return;
		fPlayer.resume();
		for (final Object l : fPlayListeners.getListeners()) {
			final MusicPlayerControllerListener listener = (MusicPlayerControllerListener) l;
			SafeRunner.run(new ISafeRunnable() {
				public void handleException(Throwable exception) {
					EvolutionPlayerUIPlugin.log(exception);
				}
				public void run() throws Exception {
					listener.setPaused(false);
				}
			});
		}
	}

	public boolean isPaused() {
		return fIsPaused;
	}

	public boolean canChangeVolume() {
		if (fPlayer == null)
			return false;
		return fPlayer.canChangeVolume();
	}

	public void setVolume(int volume) {
		// Rejects values outside 0 to 100; the value is stored even with no player so the next
		// song starts at it, and listeners are told in every case.
		if (volume < 0 || volume > 100)
			throw new IllegalArgumentException(String.valueOf(volume));
		fVolume = volume;
		if (fPlayer != null) {
			fPlayer.setVolume(volume);
		}
		for (final Object l : fPlayListeners.getListeners()) {
			final MusicPlayerControllerListener listener = (MusicPlayerControllerListener) l;
			SafeRunnable.run(new ISafeRunnable() {
				public void handleException(Throwable exception) {
					EvolutionPlayerUIPlugin.log(exception);
				}
				public void run() throws Exception {
					listener.volumeChanged(fVolume);
				}
			});
		}

	}

	public int getVolume() {
		// Reports the stored volume with no player or with a player that can change volume, and
		// 100 for a player that cannot.
		if (fPlayer == null || fPlayer.canChangeVolume()) {
			return fVolume;
		}
		return 100;
	}

	/**
	 * Will play the given song. This method will clear the pin mode.
	 */
	public void play(LocalMediaInfo song) {
		// Leaving pin mode clears the queue first, so this song becomes the only queued one and
		// next() picks it up unless its file no longer exists.
		setPinMode(PIN_MODE_NONE);
		synchronized (fUpcommings) {
			fUpcommings.add(song);
		}
		next();
	}

	/**
	 * Will stop the currently playing song. If the currently playing song has
	 * played more than two seconds it will restart that song. Otherwise it will
	 * use the playhistory to go back to the last played song.
	 */
	public void previous() {
		// Example: with history A then B and B at 3500 ms, B restarts; at 1500 ms the history
		// moves back and A plays.
		boolean restartCurrentSong = false;
		// With no open player, listeners hear started before the history step, as in next().
		if (fPlayer == null) {
			for (final Object l : fPlayListeners.getListeners()) {
				final MusicPlayerControllerListener listener = (MusicPlayerControllerListener) l;
				SafeRunnable.run(new ISafeRunnable() {
					public void handleException(Throwable exception) {
						EvolutionPlayerUIPlugin.log(exception);
					}
					public void run() throws Exception {
						listener.started();
					}
				});
			}
		} else {
			restartCurrentSong = getTimePlayed() > 2000;
			fPlayer.stop();
			fPlayer = null;
		}

		// A restart leaves fCurrent and the history as they are, so playCurrent replays the same
		// song; with no earlier entry the current song is replayed too.
		if (restartCurrentSong || !fPlayHistory.hasPrevious()) {
			fCurrent = getCurrent();
		} else {
			fPlayHistory.goBack();
			fCurrent = fPlayHistory.getCurrent();
		}

		playCurrent();
	}

	public void next() {
		if (fPlayer == null) {
			for (final Object l : fPlayListeners.getListeners()) {
				final MusicPlayerControllerListener listener = (MusicPlayerControllerListener) l;
				SafeRunnable.run(new ISafeRunnable() {
					public void handleException(Throwable exception) {
						EvolutionPlayerUIPlugin.log(exception);
					}
					public void run() throws Exception {
						listener.started();
					}
				});
			}
		} else {
			fPlayer.stop();
			fPlayer = null;
		}
		// getNext may also leave pin mode or record the song in the history before playCurrent
		// opens it.
		fCurrent = getNext();
		playCurrent();
	}

	private void playCurrent() {
		fIsPaused = false;
		// Reset before the new callback exists so a restarted song does not report the previous
		// song's time.
		fTimePlayed = 0;
		// Running out of songs ends playback: listeners hear stopped and fPlayer stays null.
		if (fCurrent == null) {
			for (final Object l : fPlayListeners.getListeners()) {
				final MusicPlayerControllerListener listener = (MusicPlayerControllerListener) l;
				SafeRunnable.run(new ISafeRunnable() {
					public void handleException(Throwable exception) {
						EvolutionPlayerUIPlugin.log(exception);
					}
					public void run() throws Exception {
						listener.stopped();
					}
				});
			}
			return;
		}
		// Captured for the finish callback, which only advances to the next song.
		final File file = fCurrent.getFile();
		MusicPlayer.IStateCallback stateCallback = new MusicPlayer.IStateCallback() {
			public void notifyFinished() {
				MusicPlayerContoller.this.notifyFinished(file);
			}
			public void notifyProgress(long timePlayed, long totalTime) {
				fTimePlayed = timePlayed;
				MusicPlayerContoller.this.notifyProgress(timePlayed, totalTime);
			}
		};

		fPlayer = createPlayer();
		// A song that no provider can play is skipped like one that fails to open.
		if (fPlayer == null) {
			next();
			return;
		}
		// Set before open so the song starts at the stored level.
		fPlayer.setVolume(fVolume);
		try {
			fPlayer.open(fCurrent, stateCallback);
		} catch (IOException e) {
			EvolutionPlayerUIPlugin.getDefault().getLog().log(
					new Status(IStatus.WARNING, "com.dalnonor.player.ui",
							"Can't play " + fCurrent.getFile().getName()
									+ " reason: " + e.getLocalizedMessage()));
			// Skips by recursing through next(), so a run of unopenable songs is passed over in
			// one call chain until one opens or getNext returns null.
			next();
			return;
		}
		for (final Object l : fPlayListeners.getListeners()) {
			final MusicPlayerControllerListener listener = (MusicPlayerControllerListener) l;
			SafeRunnable.run(new ISafeRunnable() {
				public void handleException(Throwable exception) {
					EvolutionPlayerUIPlugin.log(exception);
				}
				public void run() throws Exception {
					listener.playing(fCurrent);
				}
			});
		}
		fPlayer.start();
	}

	/**
	 * Returns a player from the first provider, in registry order, that accepts fCurrent, or null
	 * if none does.
	 */
	protected MusicPlayer createPlayer() {
		MusicPlayerProvider[] providers = MusicPlayerProviderRegistry
				.getDefault().getProviders();
		for (MusicPlayerProvider provider : providers) {
			if (provider.canHandle(fCurrent)) {
				return provider.createPlayer(fCurrent);
			}
		}
		return null;
	}

	public boolean canSeek() {
		if (fPlayer == null)
			return false;
		return fPlayer.canSeek();
	}

	public void seek(int percent) {
		if (fPlayer == null) {
			return;
		}
		if (percent < 0 && percent > 100)
			throw new IllegalArgumentException(
					"Must provide a value between 0 and 100");
		// A paused song is resumed, with listeners told, before the seek.
		if (isPaused())
			resume();
		fPlayer.seek(percent);

	}

	public void addPlayListener(MusicPlayerControllerListener listener) {
		fPlayListeners.add(listener);
	}

	public void removePlayListener(MusicPlayerControllerListener listener) {
		fPlayListeners.remove(listener);
	}

	private void notifyFinished(File file) {
		// The finished file is not used; finishing simply advances as next() would.
		next();
	}

	/**
	 * Will return the next song to be played.
	 * 
	 * @return the next song to be played or null if there are no more songs.
	 */
	private LocalMediaInfo getNext() {
		synchronized (fUpcommings) {
			// Queued songs whose file is gone are dropped; the first one still on disk is recorded
			// in the history and returned.
			while (!fUpcommings.isEmpty()) {
				LocalMediaInfo song = fUpcommings.removeFirst();
				if (!song.getFile().exists()) {
					continue;
				}
				fPlayHistory.add(song);

				return song;
			}
			// Pin mode lasts only while queued songs remain; once the queue is empty it is
			// switched off, which notifies listeners while the queue lock is held.
			if (fUpcommings.isEmpty() && fPinMode != PIN_MODE_NONE) {
				setPinMode(PIN_MODE_NONE);
			}
		}
		// After previous() stepped back, forward history entries are replayed before anything new
		// from the play list, and they are not added to the history again.
		if (fPlayHistory.hasNext()) {
			fPlayHistory.goForward();
			return fPlayHistory.getCurrent();
		}

		LocalMediaInfo ret = fPlayList.next();
		// An empty play list gives null, which is no song to go back to.
		if (ret != null)
			fPlayHistory.add(ret);
		return ret;
	}

	/**
	 * Sends each listener the position and length given by the player, or 0 and 0 from stop.
	 */
	private void notifyProgress(final long current, final long length) {
		for (final Object l : fPlayListeners.getListeners()) {
			final MusicPlayerControllerListener listener = (MusicPlayerControllerListener) l;
			SafeRunnable.run(new ISafeRunnable() {
				public void handleException(Throwable exception) {
					EvolutionPlayerUIPlugin.log(exception);
				}

				public void run() throws Exception {
					listener.progress(current,
							length);
				}

			});
		}
	}

}
