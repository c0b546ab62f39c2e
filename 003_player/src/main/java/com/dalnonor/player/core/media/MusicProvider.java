package com.dalnonor.player.core.media;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A provider of music that can handle and verify local media files.
 */
public abstract class MusicProvider {

    /**
     * True if this provider can handle the given media.
     */
    public abstract boolean canHandle(LocalMediaInfo mediaInfo);
    
    /**
     * Verify the given music; checks depend on the implementation.
     */
    public abstract boolean verify(LocalMediaInfo mediaInfo, IProgressMonitor monitor);
}
