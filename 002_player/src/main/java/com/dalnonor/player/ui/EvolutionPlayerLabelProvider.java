/*
 * Supplies the display text and icons for the player's viewers by checking the element's runtime
 * type against a fixed chain of instanceof tests. getText builds labels for media, artists,
 * albums, search matches, providers, loaders, download candidates, files and scores, asking the
 * structured library for song and album counts. getImage shows a media item's score as stored on
 * the score board, or a Score element directly, as one of five shared smiley images. Both score
 * paths go through getScoreImage, whose indices must match the order of SMILIES. Types not handled
 * here fall back to LabelProvider's default behaviour.
 */
package com.dalnonor.player.ui;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.loader.MusicLoader;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.internal.core.PathUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.actions.SelectDownloadsDialog;
import com.dalnonor.player.ui.download.UIMusicLoader;
import com.dalnonor.player.ui.download.UISearchMatch;

import java.io.File;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class EvolutionPlayerLabelProvider extends LabelProvider {

    /**
     * Five icons ordered from very bad at index 0 to very good at index 4, and getScoreImage
     * depends on this order. They are created once, when the class is loaded, and are shared by
     * every provider instance.
     */
    private static final Image[] SMILIES;

    static {
        SMILIES = new Image[] {
            EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-very-bad-16.png").createImage(),
            EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-bad-16.png").createImage(),
            EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-medium-16.png").createImage(),
            EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-good-16.png").createImage(),
            EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/smiley-very-good-16.png").createImage()
        };
    }

    private final IWritableScoreBoard fScoreBoard;
    private final IStructuredLibrary fStructuredLibrary;

    /**
     * Caches the score board and structured library from the core at construction, and every later
     * count and score lookup goes through these two references.
     */
    public EvolutionPlayerLabelProvider() {
        fScoreBoard = EvolutionPlayerCore.getScoreBoard();
        fStructuredLibrary = EvolutionPlayerCore.getStructuredLibrary();
    }

    @Override
    public String getText(Object element) {
        if (element instanceof MediaInfo) {
            if (element instanceof LocalMediaInfo) {
                LocalMediaInfo media = (LocalMediaInfo) element;
                // A local item with no song, album or artist tag is labelled from its file
                // instead, through the File branch below, as "name - parent path".
                if (media.getSongName() == null && media.getAlbumName() == null && media.getArtistName() == null) {
                    return getText(media.getFile());
                }
            }
            // Tagged local items and all other media get the song name built by PathUtils.
            return PathUtils.getSongName((MediaInfo) element);
        } else if (element instanceof Artist) {
            Artist artist = (Artist)element;
            LocalMediaInfo[] songs = fStructuredLibrary.getSongs(artist);
            int songCount = songs.length;
            int albumCount = fStructuredLibrary.getAlbums(artist).length;
            // Singular wording is used only when a count is exactly 1, so an artist with 1 song in
            // 3 albums reads "Name (1 song in 3 albums)" and 0 albums reads "0 albums".
            return artist.getArtistName() + " (" + songCount + (songCount == 1 ? " song" : " songs") + " in " + albumCount + (albumCount == 1 ? " album" : " albums") + ")";
        } else if (element instanceof Album) {
            Album album = (Album) element;
            Artist[] artists = fStructuredLibrary.getArtists(album);
            String artistName;
            // The artist part depends on how many artists the library links to the album: none
            // gives Unknown Artist, one gives that artist's name, and two or more give Various
            // Artists.
            if (artists.length == 0) {
                artistName = "Unknown Artist";
            } else if (artists.length == 1) {
                artistName = artists[0].getArtistName();
            } else {
                artistName = "Various Artists";
            }
            String albumName = album.getAlbumName();
            if (albumName == null) {
                albumName = "Unknown Album";
            }
            int songCount = fStructuredLibrary.getSongs(album).length;
            // Example: an untitled album with three artists and 12 songs reads "Unknown Album -
            // Various Artists (12 songs)".
            return albumName + " - " + artistName + " (" + songCount + (songCount == 1 ? " song" : " songs") + ")";
        } else if (element instanceof SearchMatch) {
            return ((SearchMatch)element).getLabel();
        } else if (element instanceof SearchProvider) {
            return ((SearchProvider)element).getName();
        } else if (element instanceof MusicLoader) {
            return ((MusicLoader)element).getName();
        } else if (element instanceof SelectDownloadsDialog.DownloadCanditate) {
            // Each missing tag is replaced by a placeholder, so the label always has three
            // dash-separated parts, e.g. "Unknown Song - Some Artist - Unknown Album".
            DownloadableMedia info = ((SelectDownloadsDialog.DownloadCanditate)element).info;
            String result;
            String songName = info.getSongName();
            if (songName == null) {
                result = "Unknown Song";
            } else {
                result = songName;
            }
            String artistName = info.getArtistName();
            if (artistName == null) {
                result += " - Unknown Artist";
            } else {
                result += " - " + artistName;
            }
            String albumName = info.getAlbumName();
            if (albumName == null) {
                result += " - Unknown Album";
            } else {
                result += " - " + albumName;
            }
            return result;
        } else if (element instanceof File) {
            File file = (File) element;
            // The file needs a parent path, since getParentFile() returns null for a bare name.
            return file.getName() + " - " + file.getParentFile().getAbsolutePath();
        } else if (element instanceof IScoreBoard.Score) {
            IScoreBoard.Score score = (IScoreBoard.Score) element;
            if (score == null) {
                return "--";
            }
            switch (score) {
            case GOOD:
                return "Good";
            case VERY_GOOD:
                return "Very good";
            case BAD:
                // BAD and VERY_BAD are shown as Low and Very low rather than by their constant
                // names.
                return "Low";
            case VERY_BAD:
                return "Very low";
            case MEDIUM:
                return "Medium";
            default:
                break;
            }
            // A Score constant not listed in the switch gets no text.
            return null;
        }
        return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
        if (element instanceof MediaInfo) {
            MediaInfo info = (MediaInfo) element;
            // The score comes from the score board, looked up by the media id, and a null score
            // gives no image.
            return getScoreImage(fScoreBoard.getScore(info.getId()));
        } else if (element instanceof UISearchMatch) {
            return ((UISearchMatch)element).getImage();
        } else if (element instanceof UIMusicLoader) {
            return ((UIMusicLoader)element).getImage();
        } else if (element instanceof SelectDownloadsDialog.DownloadCanditate) {
            MusicLoader loader = ((SelectDownloadsDialog.DownloadCanditate)element).loader;
            // A candidate shows its loader's icon only when the loader is a UIMusicLoader, and
            // otherwise has no image.
            if (!(loader instanceof UIMusicLoader)) {
                return null;
            }
            return ((UIMusicLoader)loader).getImage();
        } else if (element instanceof IScoreBoard.Score) {
            return getScoreImage((IScoreBoard.Score)element);
        }
        return super.getImage(element);
    }

    /**
     * Maps VERY_BAD to 0, BAD to 1, MEDIUM to 2, GOOD to 3 and VERY_GOOD to 4 in SMILIES, so GOOD
     * yields the good smiley. Null or an unlisted constant returns null.
     */
    private Image getScoreImage(IScoreBoard.Score score) {
        if (score == null) {
            return null;
        }
        int index;
        switch (score) {
        case GOOD:
            index = 3;
            break;
        case VERY_GOOD:
            index = 4;
            break;
        case BAD:
            index = 1;
            break;
        case VERY_BAD:
            index = 0;
            break;
        case MEDIUM:
            index = 2;
            break;
        default:
            return null;
        }
        return SMILIES[index];
    }

}
