package com.melrobex.internal.ui.artwork;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.ui.artwork.ActionPosition;
import com.dalnonor.player.ui.artwork.AlbumArtwork;
import com.dalnonor.player.ui.artwork.AlbumArtworkProvider;
import com.dalnonor.player.ui.artwork.IAlbumArtworkCache;
import com.melrobex.internal.core.MelrobexCore;
import com.melrobex.internal.core.MagnatunesUtil;
import com.melrobex.internal.core.db.MelrobexAlbumInfo;
import com.melrobex.internal.core.db.MelrobexArtistInfo;
import com.melrobex.internal.core.db.MelrobexDB;
import com.melrobex.internal.ui.MelrobexUIPlugin;
import com.melrobex.internal.ui.action.OpenUrlAction;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;

public class MelrobexArtworkProvider extends AlbumArtworkProvider {
  
  /**
   * Failure that still points to the artist page. fArtistHome is null when the artist itself was
   * not found.
   */
  private final class MelrobexAlbumArtworkFailure extends ArtworkSearchFailure {
    private final String fArtistHome;

    public MelrobexAlbumArtworkFailure(MediaInfo info, String artistHome) {
      fArtistHome = artistHome;
    }

    @Override
    public Action getAction() {
      try {
        return new OpenUrlAction(new URL(fArtistHome), "Melrobex Artist Page...");
      } catch (MalformedURLException e) {
        MelrobexUIPlugin.log(e);
      }
      return null;
    }

    @Override
    public ActionPosition[] getActionPositions() {
      return new ActionPosition[] {ActionPosition.ARTIST_MENU};
    }

    @Override
    public String getMessage() {
      return null;
    }
  }

  private final class MelrobexAlbumArtworkResult extends ArtworkSearchSuccess {

    private final URL fImage;
    private final String fArtistHome;

    public MelrobexAlbumArtworkResult(URL image, MediaInfo info, String artistHome) {
      fImage = image;
      fArtistHome = artistHome;
    }

    public Action getAction() {
      try {
        return new OpenUrlAction(new URL(fArtistHome), "Magnatunes Artist Page...");
      } catch (MalformedURLException e) {
        MelrobexUIPlugin.log(e);
        return null;
      }
    }

    public ActionPosition[] getActionPositions() {
      return new ActionPosition[] {ActionPosition.ARTIST_MENU};
    }

    public URL getImage() {
      return fImage;
    }
  }

  private IAlbumArtworkCache fAlbumArtworkCache;

  public MelrobexArtworkProvider() {
  }
  
  @Override
  public boolean canHandle(MediaInfo info) {
    return MagnatunesUtil.isMelrobexMedia(info, false);
  }
  
  /**
   * Looks things up by artist and album name. The steps run artist, then album, then cover URL;
   * any miss returns a failure.
   */
  @Override
  public ArtworkSearchResult findArtwork(MediaInfo info, IProgressMonitor monitor) {
    MelrobexDB db = MelrobexCore.getMelrobexDBAccessor().getSynchronizing();
    
    MelrobexArtistInfo artistInfo = db.getArtist(info.getArtistName());
    if (artistInfo == null) {
      return new MelrobexAlbumArtworkFailure(info, null);
    }
    
    MelrobexAlbumInfo albumInfo = artistInfo.getAlbum(info.getAlbumName());
    if (albumInfo == null) {
      // From here on, every failure keeps the artist home so the artist page can still be opened.
      return new MelrobexAlbumArtworkFailure(info, artistInfo.getArtistHome());
    }
    
    String cover = albumInfo.getCoverUrl();
    if (cover == null) {
      return new MelrobexAlbumArtworkFailure(info, artistInfo.getArtistHome());
    }
    
    try {
      // A cover URL that cannot be parsed is treated like a missing cover.
      return new MelrobexAlbumArtworkResult(new URL(cover), info, artistInfo.getArtistHome());
    } catch (MalformedURLException e) {
      return new MelrobexAlbumArtworkFailure(info, artistInfo.getArtistHome());
    }
  }

  @Override
  public ArtworkSearchSuccess getArtwork(MediaInfo media) {
    AlbumArtwork artwork = fAlbumArtworkCache.findArtwork(Album.createFromMedia(media), Artist.createFromMedia(media));
    if (artwork == null) {
      return null;
    }
    // The artist home is looked up again here and is null if the artist is unknown.
    return new MelrobexAlbumArtworkResult(artwork.getImage(), media, getArtistHome(media));
  }

  @Override
  public void initialize(IInitializationData initData) {
    fAlbumArtworkCache = initData.getAlbumArtworkCache();
  }
  
  /**
   * Looks up by MediaInfo, unlike findArtwork, which looks up by artist name.
   */
  private String getArtistHome(MediaInfo info) {
    MelrobexDB db = MelrobexCore.getMelrobexDBAccessor().getSynchronizing();
    
    MelrobexArtistInfo artistInfo = db.getArtist(info);
    if (artistInfo == null) {
      return null;
    }
    return artistInfo.getArtistHome();
  }

}
