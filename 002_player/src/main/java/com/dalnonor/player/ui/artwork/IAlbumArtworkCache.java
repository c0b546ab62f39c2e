/*
 * Gives read access to cached artworks, either all of them at once or one looked up by album and
 * artist.
 */
package com.dalnonor.player.ui.artwork;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;

public interface IAlbumArtworkCache {

    public AlbumArtwork[] getArtworks();

    public AlbumArtwork findArtwork(Album album, Artist artist);

}
