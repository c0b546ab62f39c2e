package com.dalnonor.player.internal.oggvorbis;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.oggvorbis.OggTag;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;

/**
 * An {@link OggMediaInfo} holds information about an ogg music file. Further
 * tags are read from the file when they are first requested.
 *
 */
public class OggMediaInfo extends LocalMediaInfo {

	/** Stores the known tags for the ogg file. */
	private final HashMap<String, String> fTags;

	private String fSongName;
	private String fArtistName;
	private String fAlbumName;
	private int fTrackNumber;
	private long fDuration;

	/** Initializes the media info with the given ogg file. */
	public OggMediaInfo(final File file) {
		super(file);
		fTags = new HashMap<String, String>();
		// -1 marks an unknown track. If reading the file fails, it stays -1, the names stay null
		// and the duration stays 0.
		fTrackNumber = -1;
		// Any exception while reading the file is logged, and the object is still created with the
		// default values.
		SafeRunner.run(new ISafeRunnable() {
			public void run() throws Exception {
				OggTag oggFile = new OggTag(file);
				fSongName = oggFile.getTitle();
				fArtistName = oggFile.getAuthor();
				fAlbumName = oggFile.getAlbum();
				fTrackNumber = oggFile.getTrack();
				fDuration = oggFile.getDuration();
				oggFile.close();
			}

			public void handleException(Throwable exception) {
				OggVorbisPlugin.log(exception);
			}
		});
	}

	public long getDuration() {
		return fDuration;
	}

	public String getSongName() {
		return fSongName;
	}

	public String getAlbumName() {
		return fAlbumName;
	}

	public String getArtistName() {
		return fArtistName;
	}

	public int getTrackNumber() {
		return fTrackNumber;
	}

	public String getMusicbrainzId(MediaInfo.MusicbrainzIdType type) {
		// No MusicBrainz ids are read for ogg files, so this is always null.
		return null;
	}

	public String getTag(final String key) {
		// The cache check, the file read and the cache update all happen under this one lock.
		synchronized (fTags) {
			if (fTags.containsKey(key))
				return fTags.get(key);
			// The tag is not cached yet. Get it from the file.
			final String result[] = new String[1];
			SafeRunner.run(new ISafeRunnable() {
				public void run() throws Exception {
					OggTag oggFile = new OggTag(getFile());
					result[0] = oggFile.getTag(key);
					oggFile.close();
				}
	
				public void handleException(Throwable exception) {
					OggVorbisPlugin.log(exception);
				}
			});
			String comment = result[0];
			// Null results are not cached, so a missing tag opens the file again on every call.
			if (comment != null)
				fTags.put(key, comment);
			return comment;
		}
	}

	public String getComment() {
		return getTag("ogg.comment.ext.1");
	}

}
