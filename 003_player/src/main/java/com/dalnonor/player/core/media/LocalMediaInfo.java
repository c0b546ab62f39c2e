/*
 * Represents a media file on disk whose id is an int hash, computed on first use and then cached.
 * To build it, the artist, album and song tags are joined after stripping two known preview
 * suffixes, then lowercased and hashed with djb2. If all three tags are empty, it falls back to an
 * MD5 of the file's first 12288 bytes, or to a hash of the file name. toString also falls back to
 * the file name when there is no song name.
 */
package com.dalnonor.player.core.media;

import com.dalnonor.player.internal.core.CorePlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A media file on the local file system.
 */
public abstract class LocalMediaInfo extends MediaInfo {

    /** Suffixes that Melrobex previews append to their tags */
    private static final String MELROBEX_BUY_INDICATOR_1 = " (PREVIEW: buy it at www.melrobex.com)";
    /**
     * Stripping these suffixes from each tag before hashing gives the same id to a tag with a
     * suffix and the same tag without it.
     */
    private static final String MELROBEX_BUY_INDICATOR_2 = " (PREVIEW: buy at melrobex.com)";

    /** The File that holds the data */
    private final File fFile;

    /** Unique Identifier. TODO could this be final */
    private MediaId fId;

    /**
     * The file is neither checked nor opened here; getHash is the first code to test whether it
     * exists.
     */
    public LocalMediaInfo(File file) {
        fFile = file;
    }

    /**
     * The actual file on disk that contains the media
     */
    public File getFile() {
        return fFile;
    }

    @Override
    public MediaId getId() {
        // The id is computed on the first call and kept afterwards, so later tag changes do not
        // alter it.
        if (fId == null) {
            fId = new MediaId(getHash());
        }
        return fId;
    }

    private int getHash() {
        String artist = getArtistName();
        if (artist == null) {
            artist = "";
        }
        // Suffix 1 is removed before suffix 2 is tested, and only at the end of the tag; the same
        // steps repeat for album and song.
        if (artist.endsWith(MELROBEX_BUY_INDICATOR_1)) {
            artist = artist.substring(0, artist.length() - MELROBEX_BUY_INDICATOR_1.length());
        }
        if (artist.endsWith(MELROBEX_BUY_INDICATOR_2)) {
            artist = artist.substring(0, artist.length() - MELROBEX_BUY_INDICATOR_2.length());
        }

        String album = getAlbumName();
        if (album == null) {
            album = "";
        }
        if (album.endsWith(MELROBEX_BUY_INDICATOR_1)) {
            album = album.substring(0, album.length() - MELROBEX_BUY_INDICATOR_1.length());
        }
        if (album.endsWith(MELROBEX_BUY_INDICATOR_2)) {
            album = album.substring(0, album.length() - MELROBEX_BUY_INDICATOR_2.length());
        }

        String song = getSongName();
        if (song == null) {
            song = "";
        }
        if (song.endsWith(MELROBEX_BUY_INDICATOR_1)) {
            song = song.substring(0, song.length() - MELROBEX_BUY_INDICATOR_1.length());
        }
        if (song.endsWith(MELROBEX_BUY_INDICATOR_2)) {
            song = song.substring(0, song.length() - MELROBEX_BUY_INDICATOR_2.length());
        }

        // The tags are joined with no separator, so artist "ab" with album "c" gives the same
        // string as artist "a" with album "bc".
        String id = artist + album + song;
        id = id.trim();

        // Unlike MediaInfo.getId, which returns null here, this always produces a number, so this
        // class never returns a null id.
        if (id.length() == 0) {
            if (getFile().exists()) {
                return getFileHash();
            } else {
                return getStringHash(getFileName());
            }
        }

        // Lowercasing after trim makes "Song" and "song" map to the same id.
        id = id.toLowerCase();
        return getStringHash(id);
    }

    /*
     * djb2 string hash.
     */
    private int getStringHash(String original) {
        // djb2 step: hash = hash * 33 + c. For "a" that is 5381 * 33 + 97 = 177670; longer strings
        // wrap silently on int overflow.
        int hash = 5381;
        int len = original.length();
        for (int i = 0; i < len; i++) {
            char c = original.charAt(i);
            hash = ((hash << 5) + hash) + c;
        }
        return hash;
    }

    /**
     * A fast way to calculate a hash for a file (just read the first 12K of
     * that file)
     */
    private int getFileHash() {
        try (InputStream ins = new BufferedInputStream(new FileInputStream(getFile()))) {
            // 3 * 4096 = 12288 bytes; a shorter file sets the buffer to its full length.
            final int toRead = 3 * 4096;
            int length = (int) Math.min(toRead, getFile().length());
            byte[] bytes = new byte[length];
            ins.read(bytes);
            // Only the first four bytes of the MD5 digest become the int id, through readInteger.
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            return readInteger(digest);
        } catch (NoSuchAlgorithmException e) {
            CorePlugin.log(e);
        } catch (FileNotFoundException e) {
            CorePlugin.log(e);
        } catch (IOException e) {
            CorePlugin.log(e);
        }
        // Every caught failure is logged and ends up here, giving the same result as a missing
        // file.
        return getStringHash(getFileName());
    }

    @Override
    public String toString() {
        // Untagged media displays as its bare file name rather than as "Unknown Artist - Unknown
        // Album (Unknown Song)".
        if (getSongName() == null) {
            return getFileName();
        }
        return super.toString();
    }

    /**
     * Reads the first four bytes of the digest as a big-endian integer
     */
    private static int readInteger(byte[] digest) {
        // Masking with 0xFF stops negative bytes from sign-extending. For example, bytes 01 02 03
        // 04 yield 0x01020304 = 16909060.
        int hash = digest[0] & 0xFF;
        hash = hash << 8;
        hash = hash | (digest[1] & 0xFF);
        hash = hash << 8;
        hash = hash | (digest[2] & 0xFF);
        hash = hash << 8;
        hash = hash | (digest[3] & 0xFF);
        return hash;
    }

    /**
     * Only the name is used, without its directory, so same-named untagged files in different
     * folders share a fallback id.
     */
    private String getFileName() {
        return fFile.getName();
    }

}
