/*
 * Stand-in for JOGL 1.1.1's com.sun.opengl.util.BufferUtil: newIntBuffer, handed on to JOGL 2.6's
 * Buffers (a direct buffer in native byte order).
 */
package com.sun.opengl.util;

import com.jogamp.common.nio.Buffers;

import java.nio.IntBuffer;

public class BufferUtil {

	public static IntBuffer newIntBuffer(int numElements) {
		return Buffers.newDirectIntBuffer(numElements);
	}
}
