/*
 * Defines a source of album artwork. A provider is initialized with access to the artwork cache,
 * reports through canHandle which media it serves, returns known artwork with getArtwork, and
 * searches with findArtwork under a progress monitor. The result types are non-static inner
 * classes, so each result belongs to a provider instance and carries an action with its menu
 * positions, plus either a failure message or an image URL.
 */
package com.dalnonor.player.ui.artwork;

import com.dalnonor.player.core.media.MediaInfo;

import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;

public abstract class AlbumArtworkProvider {

    public interface IInitializationData {

        public IAlbumArtworkCache getAlbumArtworkCache();

    }

    public abstract void initialize(IInitializationData data);

    public abstract boolean canHandle(MediaInfo info);

    public abstract ArtworkSearchSuccess getArtwork(MediaInfo info);

    public abstract ArtworkSearchResult findArtwork(MediaInfo info, IProgressMonitor monitor);

    public abstract class ArtworkSearchResult {

        public abstract Action getAction();

        public abstract ActionPosition[] getActionPositions();

    }

    public abstract class ArtworkSearchFailure extends ArtworkSearchResult {

        public abstract String getMessage();

    }

    public abstract class ArtworkSearchSuccess extends ArtworkSearchResult {

        public abstract URL getImage();

    }

}
