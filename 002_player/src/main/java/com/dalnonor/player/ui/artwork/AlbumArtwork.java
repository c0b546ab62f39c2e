/*
 * Holds an artwork image URL together with the album and artist it belongs to, and can only be
 * built by this package or by subclasses. Equality and the hash code use the image URL alone, so
 * two artworks for different albums that point to the same URL are equal. java.net.URL equality
 * and hashing can resolve host names, so these comparisons may wait on the network.
 */
package com.dalnonor.player.ui.artwork;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;

import java.net.URL;

public class AlbumArtwork {

    private final URL fImage;
    private final Album fAlbum;
    private final Artist fArtist;

    protected AlbumArtwork(URL image, Album album, Artist artist) {
        fImage = image;
        fAlbum = album;
        fArtist = artist;
    }

    public URL getImage() {
        return fImage;
    }

    public Album getAlbum() {
        return fAlbum;
    }

    public Artist getArtist() {
        return fArtist;
    }

    @Override
    public int hashCode() {
        // A null image hashes to 0, which agrees with equals treating two null images as equal.
        return fImage == null ? 0 : fImage.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        }
        AlbumArtwork other = (AlbumArtwork) obj;
        if (fImage == null) {
            if (other.fImage != null) {
                return false;
            }
        } else if (!fImage.equals(other.fImage)) {
            return false;
        }
        return true;
    }

}
