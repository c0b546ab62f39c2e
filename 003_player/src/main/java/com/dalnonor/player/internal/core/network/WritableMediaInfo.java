/*
 * Defines a local media info, built from a file, whose tag values subclasses must be able to
 * change; every setter declares IOException so a failed write reaches the caller.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;

import java.io.File;
import java.io.IOException;

/***************************************************************************************
 * WritableMediaInfo is a local media info whose tags can be changed.
 **************************************************************************************/
public abstract class WritableMediaInfo extends LocalMediaInfo {

  /**
   * Only hands the file to the superclass constructor.
   */
  public WritableMediaInfo(File file) {
    super(file);
  }

  /**
   * Generic setter keyed by tag name; the typed setters below cover specific fields.
   */
  public abstract void setTag(String nameTag, String valueTag) throws IOException;

  public abstract void setMusicbrainzId(String mediaId, MediaInfo.MusicbrainzIdType type) throws IOException;

  public abstract void setTrackNumber(int trackNumber) throws IOException;

  public abstract void setSongName(String nameSong) throws IOException;

  public abstract void setArtistName(String artistName) throws IOException;

  public abstract void setAlbumName(String albumName) throws IOException;
}
