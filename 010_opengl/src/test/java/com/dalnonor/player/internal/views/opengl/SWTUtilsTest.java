package com.dalnonor.player.internal.views.opengl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

class SWTUtilsTest {

	@Test
	void directPaletteGivesBgrBytesOfEachPixelsColor() {
		// GTK's 32-bit layout: blue in the high byte, red in the second lowest
		ImageData data = new ImageData(2, 1, 32, new PaletteData(0xFF00, 0xFF0000, 0xFF000000));
		data.setPixel(0, 0, data.palette.getPixel(new RGB(10, 20, 30)));
		data.setPixel(1, 0, data.palette.getPixel(new RGB(255, 128, 0)));

		BufferedImage image = SWTUtils.convertToAWT(data);

		assertEquals(BufferedImage.TYPE_3BYTE_BGR, image.getType());
		assertEquals(0x0A141E, image.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0xFF8000, image.getRGB(1, 0) & 0xFFFFFF);
	}

	@Test
	void indexedPaletteKeepsColorTableIndicesAndTransparentPixel() {
		ImageData data = new ImageData(3, 1, 2,
				new PaletteData(new RGB[] { new RGB(0, 0, 0), new RGB(255, 0, 0), new RGB(0, 0, 255) }));
		data.setPixel(0, 0, 2);
		data.setPixel(1, 0, 1);
		data.transparentPixel = 0;

		BufferedImage image = SWTUtils.convertToAWT(data);

		assertEquals(2, image.getRaster().getSample(0, 0, 0));
		assertEquals(0xFF0000FF, image.getRGB(0, 0));
		assertEquals(0xFFFF0000, image.getRGB(1, 0));
		assertEquals(0, image.getRGB(2, 0) >>> 24);
	}
}
