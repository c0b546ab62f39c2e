/*
 * Matches media by the type of its parsed info rather than by file name, and gives each match its
 * own OggPlayer.
 */
package com.dalnonor.player.internal.oggvorbis;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.ui.musicplayer.MusicPlayer;
import com.dalnonor.player.ui.musicplayer.MusicPlayerProvider;

/**
 * The provider for the {@link OggPlayer}.
 *
 */
public class OggMusicPlayerProvider extends MusicPlayerProvider {
	
	public boolean canHandle(LocalMediaInfo mediaInfo) {
		return mediaInfo instanceof OggMediaInfo;
	}

	public MusicPlayer createPlayer(LocalMediaInfo mediaInfo) {
		// Each call returns a new player that has not yet been opened.
		return new OggPlayer();
	}

}
