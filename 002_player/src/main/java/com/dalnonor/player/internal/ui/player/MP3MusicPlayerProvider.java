/*
 * Plays only songs that are MP3MediaInfo: canHandle accepts them by type, and createPlayer returns
 * a new MP3Player without looking at the song.
 */
package com.dalnonor.player.internal.ui.player;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.core.network.MP3MediaInfo;
import com.dalnonor.player.ui.musicplayer.MusicPlayer;
import com.dalnonor.player.ui.musicplayer.MusicPlayerProvider;

public class MP3MusicPlayerProvider extends MusicPlayerProvider {

	@Override
	public boolean canHandle(LocalMediaInfo song) {
		if (song instanceof MP3MediaInfo) {
			return true;
		}
		return false;
	}

	@Override
	public MusicPlayer createPlayer(LocalMediaInfo song) {
		return new MP3Player();
	}

}
