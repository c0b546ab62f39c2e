/*
 * Reads and writes the tags of an audio file through jaudiotagger, keeping album, artist, title,
 * track number and MusicBrainz ids in fields. The constructor reads these once. Each setter
 * updates its field, reads the file again, changes the tag and commits it. Custom key/value tags
 * go into TXXX frames on ID3v2 tags and into the comment as "[key,value]" on other tags. getTag
 * and getComment read lazily and cache results until setTag writes the file. Setters wrap library
 * exceptions as IOException, while the readers return null instead.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.CorePlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagTextField;
import org.jaudiotagger.tag.id3.AbstractID3v2Frame;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v1TagField;
import org.jaudiotagger.tag.id3.framebody.FrameBodyCOMM;
import org.jaudiotagger.tag.id3.framebody.FrameBodyTXXX;

public class MP3MediaInfo extends WritableMediaInfo {

	private String fAlbum;

	private String fArtist;

	private String fSong;

	private String fMusicbrainzId;

	private String fMusicbrainzArtistId;

	/**
	 * -1 means no track number was read; setTrackNumber only accepts values above zero.
	 */
	private int fTrackNumber = -1;

	/**
	 * Cached result of getComment; null means not yet read, and setTag resets it.
	 */
	private String fComment;

	/**
	 * Cache of getTag results by key, null values included; it stays null until the first lookup
	 * and is reset by setTag.
	 */
	private HashMap<String, String> fTags;

	public MP3MediaInfo(File file) {
		super(file);

		try {
			// Any read or tag failure leaves the fields at null and -1; I/O, tag and read-only
			// errors are logged, while invalid frames and unreadable files are ignored.
			final AudioFile audioFile = AudioFileIO.read(file);
			if (audioFile != null) {
				final Tag tag = audioFile.getTag();
				if (tag != null) {
					// clean turns empty or NUL-led values into null; interning lets equal names
					// read from many files share one string instance.
					fAlbum = clean(tag.getFirst(FieldKey.ALBUM));
					if (fAlbum != null)
						fAlbum = fAlbum.intern();
					fArtist = clean(tag.getFirst(FieldKey.ARTIST));
					if (fArtist != null)
						fArtist = fArtist.intern();
					fSong = clean(tag.getFirst(FieldKey.TITLE));
					if (fSong != null)
						fSong = fSong.intern();
					// Each optional field is read in its own SafeRunner with an empty handler, so
					// an exception from one field is dropped without stopping the others or the
					// constructor.
					SafeRunner.run(new ISafeRunnable() {
						public void handleException(final Throwable exception) {
						}

						public void run() throws Exception {
							try {
								String track = tag.getFirst(FieldKey.TRACK);
								if (track != null) {
									// trackHead keeps only the leading digits, so "3/12" becomes
									// "3" and parses to 3; a value with no leading digit becomes
									// "" and parseInt fails, leaving -1.
									track = trackHead(track);
									try {
										fTrackNumber = Integer.parseInt(track);
									} catch (final NumberFormatException e1) {
										// do nothing
									}
								}
							} catch (final UnsupportedOperationException e1) {
								// do nothing
							}
						}
					});
					SafeRunner.run(new ISafeRunnable() {
						public void handleException(final Throwable exception) {
						}

						public void run() throws Exception {
							String first =
									tag.getFirst(FieldKey.MUSICBRAINZ_TRACK_ID);
							if (first == null)
								return;
							// Trimming before clean keeps surrounding whitespace out of the stored
							// id.
							fMusicbrainzId = clean(first.trim());
							if (fMusicbrainzId != null)
								fMusicbrainzId = fMusicbrainzId.intern();
						}
					});
					SafeRunner.run(new ISafeRunnable() {
						public void handleException(final Throwable exception) {
						}

						public void run() throws Exception {
							String first =
									tag.getFirst(FieldKey.MUSICBRAINZ_ARTISTID);
							if (first == null)
								return;
							fMusicbrainzArtistId = clean(first.trim());
							if (fMusicbrainzArtistId != null)
								fMusicbrainzArtistId =
										fMusicbrainzArtistId.intern();
						}
					});
				}
			}
		} catch (final IOException e) {
			CorePlugin.log(e);
		} catch (final TagException e) {
			CorePlugin.log(e);
		} catch (final ReadOnlyFileException e) {
			CorePlugin.log(e);
		} catch (final InvalidAudioFrameException e) {
			// do nothing
		} catch (final CannotReadException e) {
			// do nothing
		}
	}

	private String trackHead(final String track) {
		final int index = getIndexOfNAN(track);
		if (index == -1)
			return track;
		return track.substring(0, index);
	}

	/**
	 * Returns the index of the first non-digit character, or -1 when every character is a digit,
	 * which includes the empty string.
	 */
	private int getIndexOfNAN(final String track) {
		final char[] ch = track.toCharArray();
		for (int i = 0; i < ch.length; i++)
			if (!Character.isDigit(ch[i]))
				return i;
		return -1;
	}

	/**
	 * Cuts the value at the first NUL character: "Abc" followed by NUL and "xyz" gives "Abc"; a
	 * leading NUL, an empty string or null gives null.
	 */
	private String clean(final String string) {
		if (string == null || string.length() == 0)
			return null;
		final int index = string.indexOf(0);
		if (index == -1)
			return string;
		if (index == 0)
			return null;
		return string.substring(0, index);
	}

	public String getArtistName() {
		return fArtist;
	}

	public String getAlbumName() {
		return fAlbum;
	}

	public String getSongName() {
		return fSong;
	}

	public int getTrackNumber() {
		return fTrackNumber;
	}

	/**
	 * Any type other than TRACK or ARTIST falls through to Assert.isLegal(false), which throws.
	 */
	public String getMusicbrainzId(final MediaInfo.MusicbrainzIdType type) {
		switch (type) {
		case TRACK:
			return fMusicbrainzId;
		case ARTIST:
			return fMusicbrainzArtistId;
		}
		Assert.isLegal(false);
		return null;
	}

	public void setAlbumName(final String albumName) throws IOException {
		Assert.isNotNull(albumName);
		// The field changes before the file is read, so it keeps the new name even when the file
		// has no tag or the write fails.
		fAlbum = albumName;
		fAlbum = fAlbum.intern();
		try {
			// The file is read fresh for each change, and commit writes it back; each library
			// exception is rethrown as an IOException carrying the same message.
			final AudioFile f = AudioFileIO.read(getFile());
			final Tag tag = f.getTag();
			if (tag == null)
				return;
			tag.setField(FieldKey.ALBUM, albumName);
			f.commit();
		} catch (final FieldDataInvalidException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotReadException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final TagException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final ReadOnlyFileException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final InvalidAudioFrameException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotWriteException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	public void setArtistName(final String artistName) throws IOException {
		Assert.isNotNull(artistName);
		fArtist = artistName;
		fArtist = fArtist.intern();
		try {
			final AudioFile f = AudioFileIO.read(getFile());
			final Tag tag = f.getTag();
			if (tag == null)
				return;
			tag.setField(FieldKey.ARTIST, artistName);
			f.commit();
		} catch (final FieldDataInvalidException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotReadException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final TagException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final ReadOnlyFileException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final InvalidAudioFrameException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotWriteException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	public void setSongName(final String songName) throws IOException {
		Assert.isNotNull(songName);
		fSong = songName;
		fSong = fSong.intern();
		try {
			final AudioFile f = AudioFileIO.read(getFile());
			final Tag tag = f.getTag();
			if (tag == null)
				return;
			tag.setField(FieldKey.TITLE, songName);
			f.commit();
		} catch (final FieldDataInvalidException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotReadException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final TagException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final ReadOnlyFileException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final InvalidAudioFrameException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotWriteException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	public void setTrackNumber(final int number) throws IOException {
		// Zero and negative numbers are rejected before the field or the file changes.
		Assert.isLegal(number > 0);
		fTrackNumber = number;
		try {
			final AudioFile f = AudioFileIO.read(getFile());
			final Tag tag = f.getTag();
			if (tag == null)
				return;
			// the track number is not written to ID3v1 tags
			if (tag.getClass() != ID3v1Tag.class) {
				tag.setField(FieldKey.TRACK, String.valueOf(number));
			}
			f.commit();
		} catch (final FieldDataInvalidException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotReadException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final TagException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final ReadOnlyFileException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final InvalidAudioFrameException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotWriteException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	public void setMusicbrainzId(final String musicbrainzId,
			final MediaInfo.MusicbrainzIdType type) throws IOException {
		Assert.isNotNull(musicbrainzId);
		// An all-blank id is rejected; the value stored and written is the trimmed one.
		Assert.isLegal(musicbrainzId.trim().length() > 0);
		try {
			final AudioFile f = AudioFileIO.read(getFile());
			final Tag tag = f.getTag();
			if (tag == null)
				return;
			// For ID3v1 tags the method returns before the switch, so neither the file nor the
			// cached id changes.
			if (tag instanceof ID3v1Tag)
				return;
			switch (type) {
			case TRACK:
				fMusicbrainzId = musicbrainzId.trim();
				fMusicbrainzId = fMusicbrainzId.intern();
				tag.setField(tag.createField(FieldKey.MUSICBRAINZ_TRACK_ID,
						fMusicbrainzId));
				break;
			case ARTIST:
				fMusicbrainzArtistId = musicbrainzId.trim();
				fMusicbrainzArtistId = fMusicbrainzArtistId.intern();
				tag
						.setField(tag.createField(FieldKey.MUSICBRAINZ_ARTISTID,
								fMusicbrainzArtistId));
				break;
			default:
				Assert.isLegal(false);
			}
			f.commit();
		} catch (final FieldDataInvalidException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotReadException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final TagException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final ReadOnlyFileException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final InvalidAudioFrameException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotWriteException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	public void setTag(final String key, final String value) throws IOException {
		Assert.isNotNull(key);
		Assert.isNotNull(value);
		try {
			final AudioFile f = AudioFileIO.read(getFile());
			final Tag tag = f.getTag();
			if (tag == null)
				return;

			// On ID3v2 a user-defined TXXX frame holds the key as description and the value as
			// text; other tags get the comment "[key,value]", so key mood with value calm gives
			// "[mood,calm]".
			if (tag instanceof AbstractID3v2Tag) {
				final AbstractID3v2Frame frame =
						((AbstractID3v2Tag) tag).createFrame("TXXX");
				final FrameBodyTXXX body = (FrameBodyTXXX) frame.getBody();
				body.setDescription(key);
				body.setText(value);
				tag.setField(frame);
			} else {
				tag.setField(FieldKey.COMMENT, "[" + key + "," + value + "]");
			}

			f.commit();
			// the cached tags and comment are read again from the written file
			fTags = null;
			fComment = null;
		} catch (final FieldDataInvalidException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotReadException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final TagException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final ReadOnlyFileException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final InvalidAudioFrameException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final CannotWriteException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	/**
	 * Results are cached per key, null included because containsKey is checked, so each key is
	 * read from the file at most once per instance until setTag writes the file.
	 */
	public String getTag(final String key) {
		if (fTags != null && fTags.containsKey(key))
			return fTags.get(key);
		String result = internalGetTag(key);
		if (fTags == null)
			fTags = new HashMap<String, String>();
		fTags.put(key, result);
		return result;
	}

	/**
	 * Reads one custom tag straight from the file and returns null when the file is missing, has
	 * no tag or no matching entry, or when a read fails: the inner catches turn library exceptions
	 * into IOException, and the outer catch maps every IOException to null.
	 */
	private String internalGetTag(final String key) {
		try {
		try {
			final File file = getFile();
			if (!file.exists()) {
				return null;
			}
			final AudioFile audioFile = AudioFileIO.read(file);
			final Tag tag = audioFile.getTag();
			if (tag == null)
				return null;
			if (tag instanceof ID3v1Tag) {
				// ID3v1 tags keep custom tags in the comment as "[key,value]"
				final List<TagField> comment = tag.getFields(FieldKey.COMMENT);
				if (comment.size() == 0)
					return null;

				final ID3v1TagField commentField =
					(ID3v1TagField) comment.get(0);
				final String content = commentField.getContent();
				if (content.startsWith("[") && content.endsWith("]")) {
					final String subcontent =
						content.substring(1, content.length()-1);
					final String[] split = subcontent.split(",");
					// Only a comment of exactly two comma-separated parts matches, so a value
					// holding a comma, as in "[k,a,b]", gives null; the key is compared without
					// regard to case.
					if (split.length == 2 && key.equalsIgnoreCase(split[0]))
						return split[1];
				}
				return null;
			}

			// Other tags are searched for TXXX frames whose description matches the key without
			// regard to case; the first match wins.
			final List<TagField> list = tag.get("TXXX");
			if (list == null)
				return null;
			for (final TagField tagField : list) {
				final AbstractID3v2Frame frame = (AbstractID3v2Frame) tagField;
				final FrameBodyTXXX frameBody =
						(FrameBodyTXXX) frame.getBody();
				if (key.equalsIgnoreCase(frameBody.getDescription()))
					return frameBody.getText();
			}
			return null;
		} catch (final CannotReadException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final TagException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final ReadOnlyFileException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final InvalidAudioFrameException e) {
			throw new IOException(e.getLocalizedMessage());
		}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * fComment is set to the empty string before reading. When no comment is found or the read
	 * fails, this call returns null, and later calls return the cached empty string without
	 * reading the file again.
	 */
	public String getComment() {
		if (fComment != null)
			return fComment;
		fComment = "";
		try {
		try {
			final File file = getFile();
			if (!file.exists()) {
				return null;
			}
			final AudioFile audioFile = AudioFileIO.read(file);
			final Tag tag = audioFile.getTag();
			if (tag == null)
				return null;
			final List<TagField> list = tag.getFields(FieldKey.COMMENT);
			if (list == null)
				return null;

			// The first field that is either an ID3v2 frame, whose COMM body text is taken, or a
			// plain text field becomes the comment; fields of other kinds are skipped.
			for (final TagField field : list) {
				if (field instanceof AbstractID3v2Frame) {
					final AbstractID3v2Frame frame = (AbstractID3v2Frame) field;
					final FrameBodyCOMM frameBody =
							(FrameBodyCOMM) frame.getBody();
					fComment = frameBody.getText();
					return fComment;
				} else if (field instanceof TagTextField) {
					fComment = ((TagTextField)field).getContent();
					return fComment;
				}
			}

			return null;
		} catch (final CannotReadException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final TagException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final ReadOnlyFileException e) {
			throw new IOException(e.getLocalizedMessage());
		} catch (final InvalidAudioFrameException e) {
			throw new IOException(e.getLocalizedMessage());
		}
		} catch (IOException e) {
			return null;
		}
	}

}
