package com.melrobex.internal.ui.artwork;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.ui.artwork.ActionPosition;
import com.dalnonor.player.ui.artwork.AlbumArtworkDecorator;
import com.melrobex.internal.core.MelrobexCore;
import com.melrobex.internal.core.MagnatunesUtil;
import com.melrobex.internal.core.db.MelrobexAlbumInfo;
import com.melrobex.internal.core.db.MelrobexArtistInfo;
import com.melrobex.internal.core.db.MelrobexDB;
import com.melrobex.internal.ui.MelrobexImages;
import com.melrobex.internal.ui.MelrobexUIPlugin;
import com.melrobex.internal.ui.action.OpenUrlAction;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Image;

public class MelrobexArtworkDecorator extends AlbumArtworkDecorator {

  @Override
  public void decorate(MediaInfo info, final IDecorationTarget target, IProgressMonitor monitor) {
    // Non-Melrobex media gets no decorations at all.
    if (MagnatunesUtil.isMelrobexMedia(info, false)) {
      
      // The logo always goes bottom-left for Melrobex media.
      target.decorate(new Decoration() {

        public ActionPosition[] getActionPositions() {
          // An empty array, so this decoration's action is added to no menu.
          return new ActionPosition[0];
        }

        public Action getAction() {
          // The action is null if the URL cannot be parsed; the error is logged instead.
          try {
            return new OpenUrlAction(new URL("http://www.melrobex.com"), "Melrobex Home Page...");
          } catch (MalformedURLException e) {
            MelrobexUIPlugin.log(e);
            return null;
          }
        }

        public Image getImage() {
          return MelrobexImages.getSmallLogo();
        }

        public Position getPosition() {
          return Position.BOTTOM_LEFT;
        } 
      });
      
      // The license badge is added only when the album has a license URL and that URL contains a
      // known license token.
      final String license = getLicenseUrl(info);
      if (license != null) {
        final Image image = MelrobexImages.getLicenseImage(license);
        
        if (image != null) {
          target.decorate(new Decoration() {

            public ActionPosition[] getActionPositions() {
              return new ActionPosition[] {ActionPosition.ALBUM_MENU};
            }

            public Action getAction() {
              try {
                // Uses the license string itself as the link. If it is not a valid URL, the error
                // is logged and no action is offered.
                return new OpenUrlAction(new URL(license), "Show License...");
              } catch (MalformedURLException e) {
                MelrobexUIPlugin.log(e);
                return null;
              }
            }

            public Image getImage() {
              return image;
            }

            public Position getPosition() {
              return Position.BOTTOM_RIGHT;
            } 
          });
        }
      }
    }
  }

  /**
   * Returns null when either the artist or the album is not in the database.
   */
  private String getLicenseUrl(MediaInfo info) {
    MelrobexDB db = MelrobexCore.getMelrobexDBAccessor().getSynchronizing();
    MelrobexArtistInfo artistInfo = db.getArtist(info);
    if (artistInfo == null) {
      return null;
    }
    MelrobexAlbumInfo albumInfo = artistInfo.getAlbum(info);
    if (albumInfo == null) {
      return null;
    }
    return albumInfo.getLicenseUrl();
  }
}
