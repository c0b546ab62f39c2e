package com.dalnonor.player.internal.views.opengl;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * Conversion of SWT image data to AWT images, for building OpenGL textures.
 */
public class SWTUtils {

	/**
	 * A direct palette gives an image of 8-bit BGR pixels (uploaded as GL_UNSIGNED_BYTE); an
	 * indexed palette gives an image with the same color table and pixel indices, its transparent
	 * pixel, if any, kept.
	 */
	public static BufferedImage convertToAWT(ImageData data) {
		PaletteData palette= data.palette;
		if (palette.isDirect) {
			BufferedImage image= new BufferedImage(data.width, data.height, BufferedImage.TYPE_3BYTE_BGR);
			for (int y= 0; y < data.height; y++) {
				for (int x= 0; x < data.width; x++) {
					RGB rgb= palette.getRGB(data.getPixel(x, y));
					image.setRGB(x, y, rgb.red << 16 | rgb.green << 8 | rgb.blue);
				}
			}
			return image;
		}
		RGB[] rgbs= palette.getRGBs();
		byte[] red= new byte[rgbs.length];
		byte[] green= new byte[rgbs.length];
		byte[] blue= new byte[rgbs.length];
		for (int i= 0; i < rgbs.length; i++) {
			red[i]= (byte) rgbs[i].red;
			green[i]= (byte) rgbs[i].green;
			blue[i]= (byte) rgbs[i].blue;
		}
		IndexColorModel colorModel= new IndexColorModel(data.depth, rgbs.length, red, green, blue, data.transparentPixel);
		WritableRaster raster= colorModel.createCompatibleWritableRaster(data.width, data.height);
		for (int y= 0; y < data.height; y++) {
			for (int x= 0; x < data.width; x++) {
				raster.setSample(x, y, 0, data.getPixel(x, y));
			}
		}
		return new BufferedImage(colorModel, raster, false, null);
	}
}
