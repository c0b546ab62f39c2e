/*
 * Static entry points for the rest of the UI: menu path names, accessors for the plugin's artwork
 * cache and music player controller, and factories for artist, album and song selection dialogs.
 * The accessors delegate to the plugin's default instance, so they need the UI plugin to be
 * running. Each factory reuses the dialog creation of the matching play action, passing the core
 * library, the caller's multiSelect flag and false, and then sets the title.
 */
package com.dalnonor.player.ui;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.actions.PlayAlbumAction;
import com.dalnonor.player.internal.ui.actions.PlayArtistAction;
import com.dalnonor.player.internal.ui.actions.PlaySongAction;
import com.dalnonor.player.ui.artwork.IAlbumArtworkCache;
import com.dalnonor.player.ui.dialogs.IFilteredSelectionDialog;
import com.dalnonor.player.ui.musicplayer.IMusicPlayerController;

import org.eclipse.swt.widgets.Shell;

public class EvolutionPlayerUI {

    public static final String FILE_MENU_PATH = "file";
    public static final String CONTROL_MENU_PATH = "control";
    public static final String ARTIST_MENU_PATH = "artist";
    public static final String ALBUM_MENU_PATH = "album";
    public static final String SONG_MENU_PATH = "song";
    public static final String VIEW_MENU_PATH = "view";
    public static final String LIBRARY_MENU_PATH = "library";
    public static final String HELP_MENU_PATH = "help";

    public static IAlbumArtworkCache getAlbumArtworkCache() {
        return EvolutionPlayerUIPlugin.getDefault().getAlbumArtworkCache();
    }

    public static IMusicPlayerController getMusicPlayerController() {
        return EvolutionPlayerUIPlugin.getDefault().getMusicPlayerContoller();
    }

    /**
     * The dialog comes from PlayArtistAction with only its title changed here.
     */
    public static IFilteredSelectionDialog<Artist> createArtistSelectionDialog(Shell shell, boolean multiSelect) {
        IFilteredSelectionDialog<Artist> result = PlayArtistAction.createDialog(shell, EvolutionPlayerCore.getStructuredLibrary(), multiSelect, false);
        result.setTitle("Select Artist");
        return result;
    }

    public static IFilteredSelectionDialog<Album> createAlbumSelectionDialog(Shell shell, boolean multiSelect) {
        IFilteredSelectionDialog<Album> result = PlayAlbumAction.createDialog(shell, EvolutionPlayerCore.getStructuredLibrary(), multiSelect, false);
        result.setTitle("Select Album");
        return result;
    }

    /**
     * Unlike the artist and album dialogs, songs are listed from EvolutionPlayerCore.getLibrary()
     * rather than from the structured library.
     */
    public static IFilteredSelectionDialog<LocalMediaInfo> createSongSelectionDialog(Shell shell, boolean multiSelect) {
        IFilteredSelectionDialog<LocalMediaInfo> result = PlaySongAction.createDialog(shell, EvolutionPlayerCore.getLibrary(), multiSelect, false);
        result.setTitle("Select Song");
        return result;
    }

}
