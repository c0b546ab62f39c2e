package com.dalnonor.player.core.media;

import java.io.File;

/**
 * An abstract media info file. If a certain extension can not be handled,
 * canHandle(File file) should return false.
 * 
 */
public abstract class MediaInfoProvider {

    /**
     * Extensions (including the . character) handled by this parser
     */
    public abstract String[] getFileExtensions();

    /**
     * Returns if the implementation can return a MediaInfo instance for the
     * given file
     * 
     * @param file
     *            a file
     * @return <bold>true</bold> if the implementation is able to handle the
     *         specified file.
     */
    public abstract boolean canHandle(File file);

    /**
     * Parses the given File
     * 
     * @param file
     *            the file
     * @return null if the file can't be parsed; otherwise the LocalMediaInfo
     *         instance
     */
    public abstract LocalMediaInfo parse(File file);

}
