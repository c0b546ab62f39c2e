/*
 * Stand-in for JOGL 1.1.1's javax.media.opengl.glu.GLU: the GLU calls the OpenGL cover views use,
 * handed on to JOGL 2.6's desktop GLU (GLUgl2), which works on the current context.
 */
package javax.media.opengl.glu;

import com.jogamp.opengl.glu.gl2.GLUgl2;

import java.nio.Buffer;

public class GLU {

	private final GLUgl2 glu = new GLUgl2();

	public void gluPerspective(double fovy, double aspect, double zNear, double zFar) {
		glu.gluPerspective(fovy, aspect, zNear, zFar);
	}

	public void gluLookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ,
			double upX, double upY, double upZ) {
		glu.gluLookAt(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
	}

	public int gluBuild2DMipmaps(int target, int internalFormat, int width, int height, int format, int type,
			Buffer data) {
		return glu.gluBuild2DMipmaps(target, internalFormat, width, height, format, type, data);
	}
}
