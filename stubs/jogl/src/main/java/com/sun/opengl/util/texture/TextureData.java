/*
 * Stand-in for JOGL 1.1.1's com.sun.opengl.util.texture.TextureData built from a BufferedImage,
 * handed on to JOGL 2.6's AWTTextureData: the formats and pixel buffer it picks for the image.
 */
package com.sun.opengl.util.texture;

import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.util.texture.awt.AWTTextureData;

import java.awt.image.BufferedImage;
import java.nio.Buffer;

public class TextureData {

	private final AWTTextureData data;

	public TextureData(int internalFormat, int pixelFormat, boolean mipmap, BufferedImage image) {
		data = new AWTTextureData(GLProfile.getDefault(), internalFormat, pixelFormat, mipmap, image);
	}

	public int getInternalFormat() { return data.getInternalFormat(); }
	public int getPixelFormat() { return data.getPixelFormat(); }
	public int getWidth() { return data.getWidth(); }
	public int getHeight() { return data.getHeight(); }
	public Buffer getBuffer() { return data.getBuffer(); }
}
