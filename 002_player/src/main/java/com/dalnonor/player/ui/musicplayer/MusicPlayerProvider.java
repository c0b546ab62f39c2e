/*
 * Pairs a canHandle test on a LocalMediaInfo with createPlayer, which builds a MusicPlayer for
 * that item.
 */
package com.dalnonor.player.ui.musicplayer;

import com.dalnonor.player.core.media.LocalMediaInfo;

public abstract class MusicPlayerProvider {

	public abstract boolean canHandle(LocalMediaInfo details);

	public abstract MusicPlayer createPlayer(LocalMediaInfo details);

}
