/*
 * Presents a file on disk as EncriptedMedia so encrypting music providers can decrypt a downloaded
 * file; each createInputStream call opens a new stream, and getLength is the file size cast to
 * int.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.EncriptedMedia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileBasedEncriptedMedia extends EncriptedMedia {
    private final File fFile;

    public FileBasedEncriptedMedia(File file) {
        super();
        fFile= file;
    }

    public InputStream createInputStream() throws IOException {
        return new FileInputStream(fFile);
    }

    public int getLength() {
        return (int) fFile.length();
    }
}
