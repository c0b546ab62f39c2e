/*
 * Stand-in for JOGL 1.1.1's javax.media.opengl.GL (whose natives are served nowhere): the
 * constants and calls the OpenGL cover views use, handed on to JOGL 2.6's GL2.
 */
package javax.media.opengl;

import com.jogamp.opengl.GL2;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GL {

	public static final int GL_AMBIENT = GL2.GL_AMBIENT;
	public static final int GL_COLOR_BUFFER_BIT = GL2.GL_COLOR_BUFFER_BIT;
	public static final int GL_COMPILE = GL2.GL_COMPILE;
	public static final int GL_DEPTH_BUFFER_BIT = GL2.GL_DEPTH_BUFFER_BIT;
	public static final int GL_DEPTH_TEST = GL2.GL_DEPTH_TEST;
	public static final int GL_DIFFUSE = GL2.GL_DIFFUSE;
	public static final int GL_LEQUAL = GL2.GL_LEQUAL;
	public static final int GL_LIGHT1 = GL2.GL_LIGHT1;
	public static final int GL_LIGHT2 = GL2.GL_LIGHT2;
	public static final int GL_LIGHTING = GL2.GL_LIGHTING;
	public static final int GL_LINEAR = GL2.GL_LINEAR;
	public static final int GL_LINE_SMOOTH = GL2.GL_LINE_SMOOTH;
	public static final int GL_LINE_SMOOTH_HINT = GL2.GL_LINE_SMOOTH_HINT;
	public static final int GL_MODELVIEW = GL2.GL_MODELVIEW;
	public static final int GL_NICEST = GL2.GL_NICEST;
	public static final int GL_PERSPECTIVE_CORRECTION_HINT = GL2.GL_PERSPECTIVE_CORRECTION_HINT;
	public static final int GL_POSITION = GL2.GL_POSITION;
	public static final int GL_PROJECTION = GL2.GL_PROJECTION;
	public static final int GL_QUADS = GL2.GL_QUADS;
	public static final int GL_SMOOTH = GL2.GL_SMOOTH;
	public static final int GL_TEXTURE_2D = GL2.GL_TEXTURE_2D;
	public static final int GL_TEXTURE_MAG_FILTER = GL2.GL_TEXTURE_MAG_FILTER;
	public static final int GL_TEXTURE_MIN_FILTER = GL2.GL_TEXTURE_MIN_FILTER;
	public static final int GL_UNSIGNED_BYTE = GL2.GL_UNSIGNED_BYTE;

	private final GL2 gl;

	GL(GL2 gl) {
		this.gl = gl;
	}

	public void glBegin(int mode) { gl.glBegin(mode); }
	public void glBindTexture(int target, int texture) { gl.glBindTexture(target, texture); }
	public void glCallList(int list) { gl.glCallList(list); }
	public void glClear(int mask) { gl.glClear(mask); }
	public void glClearColor(float red, float green, float blue, float alpha) { gl.glClearColor(red, green, blue, alpha); }
	public void glClearDepth(double depth) { gl.glClearDepth(depth); }
	public void glDeleteTextures(int n, IntBuffer textures) { gl.glDeleteTextures(n, textures); }
	public void glDepthFunc(int func) { gl.glDepthFunc(func); }
	public void glDisable(int cap) { gl.glDisable(cap); }
	public void glEnable(int cap) { gl.glEnable(cap); }
	public void glEnd() { gl.glEnd(); }
	public void glEndList() { gl.glEndList(); }
	public void glFlush() { gl.glFlush(); }
	public int glGenLists(int range) { return gl.glGenLists(range); }
	public void glGenTextures(int n, int[] textures, int offset) { gl.glGenTextures(n, textures, offset); }
	public void glHint(int target, int mode) { gl.glHint(target, mode); }
	public void glLightfv(int light, int pname, FloatBuffer params) { gl.glLightfv(light, pname, params); }
	public void glLoadIdentity() { gl.glLoadIdentity(); }
	public void glMatrixMode(int mode) { gl.glMatrixMode(mode); }
	public void glNewList(int list, int mode) { gl.glNewList(list, mode); }
	public void glRotatef(float angle, float x, float y, float z) { gl.glRotatef(angle, x, y, z); }
	public void glShadeModel(int mode) { gl.glShadeModel(mode); }
	public void glTexCoord2f(float s, float t) { gl.glTexCoord2f(s, t); }
	public void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format,
			int type, Buffer pixels) {
		gl.glTexImage2D(target, level, internalFormat, width, height, border, format, type, pixels);
	}
	public void glTexParameteri(int target, int pname, int param) { gl.glTexParameteri(target, pname, param); }
	public void glTranslated(double x, double y, double z) { gl.glTranslated(x, y, z); }
	public void glTranslatef(float x, float y, float z) { gl.glTranslatef(x, y, z); }
	public void glVertex3f(float x, float y, float z) { gl.glVertex3f(x, y, z); }
	public void glViewport(int x, int y, int width, int height) { gl.glViewport(x, y, width, height); }
}
