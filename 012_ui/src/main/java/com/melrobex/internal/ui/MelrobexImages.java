package com.melrobex.internal.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public class MelrobexImages {
  
  /**
   * Each image is created once, when the class first loads, and shared by every caller.
   */
  private static final Image smallLogo = MelrobexUIPlugin.getImage("icons/melrobex_logo_small.png").createImage();
  private static final Image largeLogo = MelrobexUIPlugin.getImage("icons/melrobex_logo_large.png").createImage();
  private static final Image icon = MelrobexUIPlugin.getImage("icons/melrobex_icon.png").createImage();
  
  private static final Image by = MelrobexUIPlugin.getImage("icons/licenses/by.png").createImage();
  private static final Image by_nd = MelrobexUIPlugin.getImage("icons/licenses/by-nd.png").createImage();
  private static final Image by_nc_nd = MelrobexUIPlugin.getImage("icons/licenses/by-nc-nd.png").createImage();
  private static final Image by_nc = MelrobexUIPlugin.getImage("icons/licenses/by-nc.png").createImage();
  private static final Image by_nc_sa = MelrobexUIPlugin.getImage("icons/licenses/by-nc-sa.png").createImage();
  private static final Image by_sa = MelrobexUIPlugin.getImage("icons/licenses/by-sa.png").createImage();
  
  public static Image getLargeLogo() {
    return largeLogo;
  }
  
  public static Image getSmallLogo() {
    return smallLogo;
  }

  public static Image getIcon() {
    return icon;
  }

  /**
   * Checks run from the most specific token to the least, since contains("by") also matches every
   * other token; for example, "by-nc-sa" also contains "by-nc". Returns null when no token
   * matches, and throws NullPointerException if licenseUrl is null.
   */
  public static Image getLicenseImage(String licenseUrl) {
    if (licenseUrl.contains("by-nc-nd")) {
      return by_nc_nd;
    } else if (licenseUrl.contains("by-nc-sa")) {
      return by_nc_sa;
    } else if (licenseUrl.contains("by-nc")) {
      return by_nc;
    } else if (licenseUrl.contains("by-sa")) {
      return by_sa;
    } else if (licenseUrl.contains("by-nd")) {
      return by_nd;
    } else if (licenseUrl.contains("by")) {
      return by;
    }
    return null;
  }
  
  /**
   * Returns a fresh descriptor, not the shared icon image, so callers such as actions can create
   * their own image from it.
   */
  public static ImageDescriptor getIconDescriptor() {
    return MelrobexUIPlugin.getImage("icons/melrobex_icon.png");
  }
}
