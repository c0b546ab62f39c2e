package com.melrobex.internal.ui.search;

import com.dalnonor.player.core.media.loader.MusicLoader;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.ui.download.UISearchMatch;
import com.melrobex.internal.ui.MelrobexImages;
import com.melrobex.internal.ui.transfer.MelrobexMusicLoader;

import org.eclipse.swt.graphics.Image;

/**
 * Common base for Melrobex matches. It keeps the provider that produced the match and always
 * shows the Melrobex icon.
 */
public abstract class MelrobexSearchMatch extends UISearchMatch {

    private final SearchProvider fSearchProvider;

    public MelrobexSearchMatch(SearchProvider searchProvider) {
        fSearchProvider = searchProvider;
    }

    public MusicLoader getMusicLoader() {
        // A new loader is created on each call.
        return new MelrobexMusicLoader();
    }

    public SearchProvider getSearchProvider() {
        return fSearchProvider;
    }

    public Image getImage() {
        return MelrobexImages.getIcon();
    }

}
