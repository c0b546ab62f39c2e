/*
 * Reads the Jamendo track id out of song tags, queries the public Jamendo web API for license and
 * album details, and forwards the other lookups to the common JamendoUtils of the same name. The
 * license and album URL queries each build a JamendoReader, run it and pick fields from its JSON
 * result. A missing field becomes null, while network errors propagate as IOException. getDB hands
 * out the cached search database through JamendoDBAccessor.
 */
package com.dalnonor.player.internal.jamendo.core;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.MediaInfoBuilder;
import com.dalnonor.player.internal.jamendo.core.search.JamendoDB;
import com.dalnonor.player.internal.jamendo.core.search.JamendoDBAccessor;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalnonor.player.jamendo.common.JamendoReader;
import com.dalnonor.player.jamendo.common.TrackInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Contains public utils for Jamendo
 * 
 */
public class JamendoUtils {
    /**
     * Tag key under which Ogg files keep the track id as a comment value prefixed by
     * OGG_JAMENDO_TRACK_ID.
     */
    private static final String OGG_COMMENT_EXT_1 = "ogg.comment.ext.1";

    private static final String OGG_JAMENDO_TRACK_ID = "JAMENDO-TRACK-ID=";

    /**
     * Tag key holding the bare track id in mp3 files; unlike the Ogg form it carries no prefix.
     */
    public static final String JAMENDO_TRACK_ID = "Jamendo Track ID";

    /**
     * Each constant carries a short key. getLicense only ever returns the six Attribution variants
     * or null, never CC or UNKNOWN.
     */
    public static enum License {
        CC("cc"),
        CC_Attribution("cc_A"),
        CC_Attribution_ShareAlike("cc_A_SA"),
        CC_Attribution_NonCommercial_ShareAlike("cc_A_NC_SA"),
        CC_Attribution_NonCommercial("cc_A_NC"),
        CC_Attribution_NoDerivs("cc_A_ND"),
        CC_Attribution_NonCommercial_NoDerivs("cc_A_NC_ND"),
        UNKNOWN("unknown");

        private final String fKey;

        License(String key) {
            fKey = key;
        }

        public String getKey() {
            return fKey;
        }
    }

    /**
     * Relative path, so it resolves against the process working directory; both the accessor and
     * the download job place jamendoDB files here.
     */
    public static final String DB_LOCATION = "./jamendoDB/";

    /**
     * @return the Jamendo id if the song is from Jamendo, or null otherwise
     */
    public static String getJamendoTrackId(MediaInfo song) {
        // The Ogg tag wins: a value of JAMENDO-TRACK-ID=1234 yields 1234. If that tag exists
        // without the prefix, the mp3 tag is tried next.
        String oggJamendoTrackId = song.getTag(OGG_COMMENT_EXT_1);
        if (oggJamendoTrackId != null && oggJamendoTrackId.startsWith(OGG_JAMENDO_TRACK_ID)) {
            return oggJamendoTrackId.substring(OGG_JAMENDO_TRACK_ID.length());
        }
        // mp3
        String mp3JamendoTrackId = song.getTag(JAMENDO_TRACK_ID);
        if (mp3JamendoTrackId != null) {
            return mp3JamendoTrackId;
        }
        return null;
    }


    public static URL getLicenseUrl(String trackId) throws IOException {
        JamendoReader reader = new JamendoReader(new URL("http://api.jamendo.com/get2/id+url/license/json/?track_id=" + trackId));
        try {
            reader.run();
            final JSONObject jsonResult = reader.getJSONResult();
            // A malformed url value raises MalformedURLException, which is an IOException, so it
            // reaches the caller instead of giving null.
            return new URL(jsonResult.getString("url"));
        } catch (JSONException e) {
            // Just don't set the licence
            return null;
        }
    }

    public static License getLicense(String trackId) throws IOException {
        JamendoReader reader = new JamendoReader(new URL("http://api.jamendo.com/get2/class+name/license/json/?track_id=" + trackId));
        try {
            reader.run();
            final JSONObject jsonResult = reader.getJSONResult();
            String licenseClass = jsonResult.getString("class");
            // The class must contain cc_standard before the name is examined at all.
            if (!licenseClass.contains("cc_standard")) {
                return null; // Not recognized as a Creative Commons license
            }
            String licenseName = jsonResult.getString("name");
            // Order matters because the tests use contains. A name with
            // Attribution-Noncommercial-Share Alike also contains Attribution-Noncommercial and
            // Attribution, so the most specific patterns must be tested first.
            if (licenseName.contains("Attribution-Noncommercial-Share Alike")) {
                return License.CC_Attribution_NonCommercial_ShareAlike;
            } else if (licenseName.contains("Attribution-Noncommercial-No Derivative")) {
                return License.CC_Attribution_NonCommercial_NoDerivs;
            } else if (licenseName.contains("Attribution-Share Alike")) {
                return License.CC_Attribution_ShareAlike;
            } else if (licenseName.contains("Attribution-No Derivative Works")) {
                return License.CC_Attribution_NoDerivs;
            } else if (licenseName.contains("Attribution-Noncommercial")) {
                return License.CC_Attribution_NonCommercial;
            } else if (licenseName.contains("Attribution")) {
                return License.CC_Attribution;
            } else {
                return null; // Unknown license
            }
        } catch (JSONException e) {
            // Just don't report any license information
            return null;
        }
    }

    /**
     * Same pattern as getLicenseUrl, but it reads the url field of the album that holds the track.
     */
    public static URL getAlbumUrl(String trackId) throws IOException {
        JamendoReader reader = new JamendoReader(new URL("http://api.jamendo.com/get2/url+id/album/json/?track_id=" + trackId));
        try {
            reader.run();
            final JSONObject jsonResult = reader.getJSONResult();
            return new URL(jsonResult.getString("url"));
        } catch (JSONException e) {
            // Just don't set the album URL
            return null;
        }
    }

    /**
     * These wrappers pass their argument unchanged to the common class. getArtistInfo,
     * getAlbumTrackInfos and getAlbumTracks take an album id, not a track id.
     */
    public static com.dalnonor.player.jamendo.common.JamendoUtils.SongInfo getSongInfo(String trackId) throws IOException {
        return com.dalnonor.player.jamendo.common.JamendoUtils.getSongInfo(trackId);
    }

    public static com.dalnonor.player.jamendo.common.JamendoUtils.AlbumInfo getAlbumInfo(String trackId) throws IOException {
        return com.dalnonor.player.jamendo.common.JamendoUtils.getAlbumInfo(trackId);
    }

    public static com.dalnonor.player.jamendo.common.JamendoUtils.ArtistInfo getArtistInfo(String albumId) throws IOException {
        return com.dalnonor.player.jamendo.common.JamendoUtils.getArtistInfo(albumId);
    }


    public static com.dalnonor.player.jamendo.common.JamendoUtils.SongInfo[] getAlbumTrackInfos(String albumId) throws IOException {
        return com.dalnonor.player.jamendo.common.JamendoUtils.getAlbumTrackInfos(albumId);
    }


    public static com.dalnonor.player.jamendo.common.JamendoUtils.AlbumInfo[] getArtistAlbumInfos(String artistId) throws IOException {
        return com.dalnonor.player.jamendo.common.JamendoUtils.getArtistAlbumInfos(artistId);
    }


    public static String[] getAlbumTracks(String albumId) throws IOException {
        return com.dalnonor.player.jamendo.common.JamendoUtils.getAlbumTracks(albumId);
    }


    /**
     * Copies the song, album and artist names, the track number and the track and artist
     * MusicBrainz ids from the common TrackInfo into a newly built MediaInfo.
     */
    public static MediaInfo getInfo(String trackId) throws IOException {
        TrackInfo ti = com.dalnonor.player.jamendo.common.JamendoUtils.getInfo(trackId);

        MediaInfoBuilder<MediaInfo> infoBuilder = MediaInfoBuilder.createBuilder();
        infoBuilder.setSongName(ti.songName);
        infoBuilder.setAlbumName(ti.albumName);
        infoBuilder.setArtistName(ti.artistName);
        infoBuilder.setTrackNumber(ti.trackNumber);

        infoBuilder.setMusicbrainzId(ti.musicbrainzTrack, MediaInfo.MusicbrainzIdType.TRACK);
        infoBuilder.setMusicbrainzId(ti.musicbrainzArtist, MediaInfo.MusicbrainzIdType.ARTIST);
        return infoBuilder.build();
    }


    /**
     * Opens the file as a stream and lets the common helper compute the hash that
     * JamendoMusicProvider compares with the remote value.
     */
    public static int getHash(File file) throws IOException {
        return com.dalnonor.player.jamendo.common.JamendoUtils.getHash(new FileInputStream(file));
    }

    /**
     * Returns the Jamendo DB. If refresh is set, a new download is scheduled
     * when the current DB is outdated.
     * 
     * @param refresh
     * @return the Jamendo DB
     */
    public static JamendoDB getDB(boolean refresh) {
        // With refresh set, a DB older than seven days triggers a background download, but the
        // call still returns the currently loaded DB at once.
        if (refresh) {
            return JamendoDBAccessor.getDefault().getSynchronizing();
        } else {
            return JamendoDBAccessor.getDefault().getUnsynchronized();
        }
    }

}
