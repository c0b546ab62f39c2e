package com.dalnonor.player.core.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Encrypted form of a song, produced by EncryptingMusicProvider.encrypt and accepted by decrypt.
 */
public abstract class EncriptedMedia {

    /**
     * Length of the encrypted stream
     */
    public abstract int getLength();

    /**
     * Get an input stream from which we can fetch this song in encrypted form
     */
    public abstract InputStream createInputStream() throws IOException;
}
