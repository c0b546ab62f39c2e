package com.dalnonor.player.core.media;

import java.io.File;

/**
 * The local library contains a number of local LocalMediaInfo instances
 *
 */
public interface ILibrary {

    /**
     * Checks if the library is an empty one, having no folders or medias on it
     */
    public boolean isEmpty();
    
    /**
     * Returns all medias that are currently in the library.
     */
    public LocalMediaInfo[] getMedias();

    /**
     * Returns the media with a given id, or null if this library doesn't have a
     * media with that id.
     */
    public MediaInfo getMedia(MediaId id);

    /**
     * Adds a LocalMediaInfo to this library
     */
    public void addMedia(MediaInfo mediaInfo); 

    /**
     * Return all roots for this library. These are the folders that have been
     * configured to be read into this library, but are not necessarily fully
     * indexed.
     */
    public File[] getRoots();

    /**
     * Add a root to this library. The root folder and all subfolders will be
     * indexed
     */
    public void addRoot(File root);

    /**
     * (Re)index a root folder that is already added to this library. All of its
     * subfolders will be indexed
     */
    public void indexRoot(File root);

    /**
     * Remove a root from this library.
     */
    public void removeRoot(File root);

    /**
     * Registers a listener for the root, media and download callbacks in LibraryListener.
     * LibraryListener is an abstract class with only abstract methods, so a listener must extend
     * it and implement every callback, even ones it does not need.
     */
    public void addLibraryListener(LibraryListener listener);

    /**
     * Unregisters a listener that was passed to addLibraryListener.
     */
    public void removeLibraryListener(LibraryListener listener);

    /**
     * Listener for library root changes and media changes.
     */
    public static abstract class LibraryListener {

        /**
         * Called when a new root has been added to the library. The root folder
         * and all of its folders will have been indexed.
         */
        public abstract void rootAdded(File root);

        /**
         * Called when a root has been removed from the library.
         */
        public abstract void rootRemoved(File root);

        /**
         * Called when a piece of media has been added to the library.
         */
        public abstract void mediaAdded(MediaInfo media);

        /**
         * Called when a piece of media has been removed to the library.
         */
        public abstract void mediaRemoved(MediaInfo media);

        /**
         * Called when a file has been downloaded to this library.
         */
        public abstract void fileDownloaded(LocalMediaInfo newFile);
    }
}
