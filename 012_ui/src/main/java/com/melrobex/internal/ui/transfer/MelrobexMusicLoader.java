package com.melrobex.internal.ui.transfer;

import com.dalnonor.player.core.media.loader.DownloadableMedia;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.ui.download.UIMusicLoader;
import com.melrobex.internal.core.MelrobexCorePlugin;
import com.melrobex.internal.core.MelrobexPreferences;
import com.melrobex.internal.core.MagnatunesUtil;
import com.melrobex.internal.core.db.MelrobexSongInfo;
import com.melrobex.internal.ui.MelrobexImages;

import java.io.File;

import org.eclipse.swt.graphics.Image;

/**
 * Loader for Melrobex songs. It creates downloads into the core plugin's download folder, using
 * the stored credentials read at call time.
 */
public class MelrobexMusicLoader extends UIMusicLoader {

    private final File fDownloadFolder;

    public MelrobexMusicLoader() {
        fDownloadFolder = MelrobexCorePlugin.getDefault().getDownloadFolder();
    }

    public String getName() {
        return "Melrobex";
    }

    public Image getImage() {
        return MelrobexImages.getIcon();
    }

    public boolean canHandle(DownloadableMedia media) {
        // dowload casts every media to MelrobexSongInfo, so only media accepted here may be
        // passed to it.
        return media instanceof MelrobexSongInfo;
    }

    public Download[] dowload(DownloadableMedia[] medias) {
        // One Download is created per media, in the same order. An empty input gives an empty
        // result.
        Download[] result = new Download[medias.length];
        for (int i = 0; i < medias.length; i++) {
            DownloadableMedia media = medias[i];
            result[i] = MagnatunesUtil.createDownload( (MelrobexSongInfo) media, fDownloadFolder,
                    MelrobexPreferences.getUserName(), MelrobexPreferences.getPassword() );
        }
        return result;
    }

    public boolean isFreeDownload(DownloadableMedia media) {
        return true;
    }

}
