/*
 * Menus in which artwork and decoration actions can be offered.
 */
package com.dalnonor.player.ui.artwork;

public enum ActionPosition {
    ARTIST_MENU, ALBUM_MENU, SONG_MENU, VIEW_MENU
}
