package com.dalnonor.player.core.media;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Structured access to the library
 */
public interface IStructuredLibrary {

    /**
     * Returns all the albums in this library
     */
    public Album[] getAlbums(IProgressMonitor monitor);

    /**
     * Returns all the artists for a given album.
     */
    public Artist[] getArtists(Album album);

    /**
     * Returns all the songs for a given artist.
     */
    public LocalMediaInfo[] getSongs(Artist artist);

    /**
     * Returns all the albums for a given artist.
     */
    public Album[] getAlbums(Artist artist);

    /**
     * Returns all the songs for a given album.
     */
    public LocalMediaInfo[] getSongs(Album album);

    /**
     * Returns all the artists in this library
     */
    public Artist[] getArtists(IProgressMonitor monitor);

}
