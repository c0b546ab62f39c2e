package com.dalnonor.player.core.media;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A music provider that also converts local media to and from EncriptedMedia. Each conversion has
 * a matching can* test that reports whether this provider handles that input.
 */
public abstract class EncryptingMusicProvider extends MusicProvider {

    /**
     * Encrypts the music
     */
    public abstract EncriptedMedia encrypt(LocalMediaInfo mediaInfo);

    /**
     * True if indeed we know how to process this media file
     */
    public abstract boolean canEncrypt(LocalMediaInfo mediaInfo);

    /**
     * Decrypts the music
     */
    public abstract LocalMediaInfo decrypt(EncriptedMedia encriptedMedia, IProgressMonitor monitor);

    /**
     * True if indeed we know how to process this encrypted media file
     */
    public abstract boolean canDecrypt(EncriptedMedia encriptedMedia);
}
