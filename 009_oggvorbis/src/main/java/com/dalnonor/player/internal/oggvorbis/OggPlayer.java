/*
 * Adapts an OggThreadedPlayer to MusicPlayer: open builds it for the file and relays its events as
 * progress with the track duration, and the other controls forward to it. start, pause, resume and
 * stop need open first, as they dereference it; setVolume alone works earlier, storing the level
 * that open passes on.
 */
package com.dalnonor.player.internal.oggvorbis;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.oggvorbis.OggThreadedPlayer;
import com.dalnonor.player.ui.musicplayer.MusicPlayer;

import java.io.File;
import java.io.IOException;

/**
 * Implements the {@link MusicPlayer} interface for ogg vorbis files.
 *
 */
public class OggPlayer extends MusicPlayer {
	
	private OggThreadedPlayer fOggThreadedPlayer;

	private int fVolume = 100;

	public boolean canPause() {
		return true;
	}

	public void open(LocalMediaInfo mediaInfo, final MusicPlayer.IStateCallback callback)
			throws IOException {
		File file = mediaInfo.getFile();
		// Casting requires OggMediaInfo; the duration is read once for all progress reports.
		final long duration = ((OggMediaInfo) mediaInfo).getDuration();
		fOggThreadedPlayer = new OggThreadedPlayer(file, fVolume);
		fOggThreadedPlayer.setPlayerListener(new OggThreadedPlayer.IPlayerListener() {

			public void notifyFinished() {
				callback.notifyFinished();
			}

			public void notifyProgress(long millis) {
				callback.notifyProgress(millis, duration);
			}

			public void notifyStarted() {
				// Playback start is reported as progress at zero milliseconds.
				callback.notifyProgress(0L, duration);
			}

		});

	}

	public void pause() {
		fOggThreadedPlayer.setPaused(true);
	}

	public void start() {
		fOggThreadedPlayer.setVolume(fVolume);
		fOggThreadedPlayer.start();
	}

	public void resume() {
		fOggThreadedPlayer.setPaused(false);
	}

	public void stop() {
		fOggThreadedPlayer.setStop(true);
	}

	public boolean canChangeVolume() {
		return true;
	}

	public void setVolume(int percentage) {
		fVolume = percentage;
		if (fOggThreadedPlayer != null)
			fOggThreadedPlayer.setVolume(percentage);
	}

}
