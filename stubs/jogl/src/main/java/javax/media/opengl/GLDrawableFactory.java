/*
 * Stand-in for JOGL 1.1.1's javax.media.opengl.GLDrawableFactory: getFactory() and
 * createExternalGLContext(), which wraps the OpenGL context current on this thread (e.g. an SWT
 * GLCanvas's), handed on to JOGL 2.6's desktop factory.
 */
package javax.media.opengl;

public class GLDrawableFactory {

	private static final GLDrawableFactory factory = new GLDrawableFactory();

	public static GLDrawableFactory getFactory() {
		return factory;
	}

	public GLContext createExternalGLContext() {
		return new GLContext(com.jogamp.opengl.GLDrawableFactory.getDesktopFactory().createExternalGLContext());
	}
}
