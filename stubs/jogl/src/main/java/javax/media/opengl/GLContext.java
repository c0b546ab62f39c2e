/*
 * Stand-in for JOGL 1.1.1's javax.media.opengl.GLContext: makeCurrent, getGL and release, handed on
 * to a JOGL 2.6 context.
 */
package javax.media.opengl;

public class GLContext {

	private final com.jogamp.opengl.GLContext context;

	GLContext(com.jogamp.opengl.GLContext context) {
		this.context = context;
	}

	public int makeCurrent() {
		return context.makeCurrent();
	}

	public GL getGL() {
		return new GL(context.getGL().getGL2());
	}

	public void release() {
		context.release();
	}
}
