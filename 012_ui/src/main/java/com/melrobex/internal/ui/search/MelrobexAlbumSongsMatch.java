/*
 * Search match for one album, labelled as the album name, a dash, then the artist name. getMedias
 * returns the album's own track array and does not use the progress monitor.
 */
package com.melrobex.internal.ui.search;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.melrobex.internal.core.db.MelrobexAlbumInfo;

import org.eclipse.core.runtime.IProgressMonitor;

public class MelrobexAlbumSongsMatch extends MelrobexSearchMatch {

    private final MelrobexAlbumInfo fAlbum;

    public MelrobexAlbumSongsMatch(SearchProvider searchProvider, MelrobexAlbumInfo album) {
        super( searchProvider );
        fAlbum = album;
    }

    public String getLabel() {
        return fAlbum.getAlbumName() + " - " + fAlbum.getArtist().getArtistName();
    }

    public DownloadableMedia[] getMedias(IProgressMonitor monitor) {
        return fAlbum.getTracks();
    }

}
