/*
 * Search match for an artist, labelled with the artist name. getMedias flattens all tracks of all
 * the artist's albums into one array, keeping album order and then track order.
 */
package com.melrobex.internal.ui.search;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.melrobex.internal.core.db.MelrobexAlbumInfo;
import com.melrobex.internal.core.db.MelrobexArtistInfo;
import com.melrobex.internal.core.db.MelrobexSongInfo;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;

public class MelrobexArtistSongsMatch extends MelrobexSearchMatch {

    private final MelrobexArtistInfo fArtist;

    public MelrobexArtistSongsMatch(SearchProvider searchProvider, MelrobexArtistInfo artist) {
        super( searchProvider );
        fArtist = artist;
    }

    public String getLabel() {
        return fArtist.getArtistName();
    }

    public DownloadableMedia[] getMedias(IProgressMonitor monitor) {

        // An artist with no albums, or only empty albums, yields an empty array rather than null.
        // For example, albums of 2 and 3 tracks give 5 entries.
        ArrayList<DownloadableMedia> result = new ArrayList<DownloadableMedia>();
        for (MelrobexAlbumInfo album : fArtist.getAlbums()) {
            for (MelrobexSongInfo track : album.getTracks()) {
                result.add( track );
            }
        }
        return result.toArray( new DownloadableMedia[result.size()] );
    }

}
