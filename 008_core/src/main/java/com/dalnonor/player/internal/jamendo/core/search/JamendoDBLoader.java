/*
 * Configures the shared XML database loader for the Jamendo dump. It supplies the download address
 * and a parser that builds the database, and it opens the downloaded temporary file through gzip
 * decompression.
 */
package com.dalnonor.player.internal.jamendo.core.search;

import com.dalnonor.player.common.ext.core.XMLDBLoader;
import com.dalnonor.player.common.ext.core.XMLDBParser;
import com.dalnonor.player.internal.jamendo.core.JamendoCorePlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class JamendoDBLoader extends XMLDBLoader {

    public JamendoDBLoader() {
        super(JamendoDBLoader.getUrl(), "Jamendo DB Download"); //$NON-NLS-1$
    }

    private static URL getUrl() {
        try {
            return new URL("http://img.jamendo.com/data/dbdump_artistalbumtrack.xml.gz"); //$NON-NLS-1$
        } catch (MalformedURLException e) {
            // should never happen
            JamendoCorePlugin.log(e);
        }
        // Reached only if the constant address were malformed, in which case the loader gets null.
        return null;
    }

    @Override
    protected XMLDBParser createParser() {
        return new JamendoXMLDBParser();
    }

    /**
     * Holds the stream from openStream until closeStream closes it.
     */
    private GZIPInputStream fInputStream;

    @Override
    protected InputStream openStream(File tempFile) throws IOException {
        fInputStream = new GZIPInputStream(new FileInputStream(tempFile));
        return fInputStream;
    }

    @Override
    protected void closeStream() throws IOException {
        if (fInputStream != null) {
            fInputStream.close();
            // Clearing the field makes a second closeStream call do nothing.
            fInputStream = null;
        }
    }

}
