/*
 * Search match for one song, labelled with its name. It returns a one-element array holding that
 * song. Unlike the album and artist matches, it requires a MelrobexSearchProvider.
 */
package com.melrobex.internal.ui.search;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.melrobex.internal.core.db.MelrobexSongInfo;

import org.eclipse.core.runtime.IProgressMonitor;

public class MelrobexSongMatch extends MelrobexSearchMatch {

    private final MelrobexSongInfo fTrack;

    public MelrobexSongMatch(MelrobexSearchProvider searchProvider, MelrobexSongInfo track) {
        super( searchProvider );
        fTrack = track;
    }

    public String getLabel() {
        return fTrack.getSongName();
    }

    public DownloadableMedia[] getMedias(IProgressMonitor monitor) {
        return new DownloadableMedia[] { fTrack };
    }

}
