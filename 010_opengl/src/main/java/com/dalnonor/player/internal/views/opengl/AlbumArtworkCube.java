/*
 * Shows album artwork as a textured, spinning cube drawn through JOGL inside an SWT GLCanvas.
 * createContent builds the canvas and wraps its context in a JOGL context. It also installs a
 * resize handler that sets the perspective projection and applies one-time GL state. activate
 * creates a PaintRunner and runs its first frame synchronously; each frame redraws and reschedules
 * itself after 30 ms until deactivate clears fPaintRunner. setArtwork only swaps the SWT image and
 * raises fReloadImage, so every texture upload happens inside a frame, while the context is
 * current.
 */
package com.dalnonor.player.internal.views.opengl;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.ui.artwork.AlbumArtworkDecorator;
import com.dalnonor.player.ui.artwork.AlbumCoverView;
import com.dalnonor.player.ui.artwork.SongContextView;
import com.sun.opengl.util.BufferUtil;
import com.sun.opengl.util.texture.TextureData;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.glu.GLU;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.opengl.GLCanvas;
import org.eclipse.swt.opengl.GLData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;

/**
 * A cube-like album cover view implemented in OpenGL
 */
public class AlbumArtworkCube extends AlbumCoverView {

	/**
	 * GL texture name of the uploaded artwork; -1 means none has been generated yet, so
	 * loadGLTexture knows there is nothing to delete.
	 */
	private int fTexture= -1;
	private Image fCurrentImage;
	/**
	 * Raised by setArtwork and activate, cleared by the next frame once it has turned
	 * fCurrentImage into a texture.
	 */
	private boolean fReloadImage;
	/**
	 * Non-null only between activate and deactivate; each frame checks it to decide whether to
	 * schedule the next one.
	 */
	private PaintRunner fPaintRunner;
	private GLContext fGLContext;
	private GLCanvas fCanvas;
	/**
	 * Kept even while inactive so activate can rebuild the image from it.
	 */
	private URL fCurrentImageFile;
	
	/**
	 * Animation
	 */
	private final class PaintRunner implements Runnable {
		
		private final GLCanvas fCanvas;
		private final GLContext fContext;
		/**
		 * Frame counter that drives both rotation angles, in degrees.
		 */
		private int rot;
		private float pos;
		
		private PaintRunner(GLCanvas canvas, GLContext context) {
			fCanvas= canvas;
			fContext= context;
			// Starts nearer than the resting depth, so the cube moves away from the viewer during
			// the first frames.
			pos= -2.7f;
		}
		
		public void run() {
			if (fCanvas.isDisposed()) {
				return;
			}

			fCanvas.setCurrent();
			fContext.makeCurrent();
			GL gl= fContext.getGL();			

			// Clear Screen and Depth Buffer
			gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);		

			// Resetting the modelview each frame discards the translation set by the resize
			// handler, so pos alone sets the depth.
			gl.glLoadIdentity();		
			// Steps 0.05 per frame from -2.7 until it passes -3.5, which takes about 16 frames
			// (around half a second at 30 ms per frame).
			if (pos > -3.5f) {
				pos= (float) (pos - 0.05);
			}
			// pos only ever decreases from -2.7, so this holds on every frame and rot grows by one
			// each time.
			if (pos < 3.0f) {
				rot++;
			}
			
			gl.glTranslatef(0.0f, 0.0f, pos);
			// After 100 frames the cube is turned 100 degrees about Y and 80 degrees about X.
			gl.glRotatef(1.0f * rot, 0.0f, 1.0f, 0.0f);
			gl.glRotatef(0.8f * rot, 1.0f, 0.0f, 0.0f);
			
			// The upload is done here rather than in setArtwork because only here is the GL
			// context current.
			if (fReloadImage) {
				loadGLTexture(gl, fCurrentImage);
				fReloadImage= false;
			}			

			draw(gl);
			fCanvas.swapBuffers();
			// The context is released before rescheduling so resize handling can make it current
			// in between frames.
			fContext.release();	
			if (fPaintRunner != null) {
				PlatformUI.getWorkbench().getDisplay().timerExec(30, fPaintRunner);
			}
		}

		/**
		 * Binds fTexture and emits the six faces of a cube spanning -1 to +1 on each axis, mapping
		 * the whole image (0 to 1) onto every face.
		 */
		private void draw(GL gl) {
			gl.glEnable(GL.GL_TEXTURE_2D);			
			gl.glBindTexture(GL.GL_TEXTURE_2D, fTexture);
			gl.glBegin(GL.GL_QUADS);
			//Front Face
				gl.glTexCoord2f(0.0f, 1.0f); gl.glVertex3f(-1.0f, -1.0f, 1.0f);	
				gl.glTexCoord2f(1.0f, 1.0f); gl.glVertex3f(+1.0f, -1.0f, +1.0f);	
				gl.glTexCoord2f(1.0f, 0.0f); gl.glVertex3f(+1.0f, +1.0f, +1.0f);	
				gl.glTexCoord2f(0.0f, 0.0f); gl.glVertex3f(-1.0f, +1.0f, +1.0f);
			//Back Face
				gl.glTexCoord2f(0.0f, 0.0f); gl.glVertex3f(-1.0f, -1.0f, -1.0f);
				gl.glTexCoord2f(0.0f, 1.0f); gl.glVertex3f(-1.0f, +1.0f, -1.0f);	
				gl.glTexCoord2f(1.0f, 1.0f); gl.glVertex3f(+1.0f, +1.0f, -1.0f);
				gl.glTexCoord2f(1.0f, 0.0f); gl.glVertex3f(+1.0f, -1.0f, -1.0f);
			//Top Face
				gl.glTexCoord2f(1.0f, 1.0f); gl.glVertex3f(-1.0f, +1.0f, -1.0f);
				gl.glTexCoord2f(1.0f, 0.0f); gl.glVertex3f(-1.0f, +1.0f, +1.0f);	
				gl.glTexCoord2f(0.0f, 0.0f); gl.glVertex3f(+1.0f, +1.0f, +1.0f);	
				gl.glTexCoord2f(0.0f, 1.0f); gl.glVertex3f(+1.0f, +1.0f, -1.0f);
			//Bottom Face
				gl.glTexCoord2f(1.0f, 0.0f); gl.glVertex3f(-1.0f, -1.0f, -1.0f);
				gl.glTexCoord2f(0.0f, 0.0f); gl.glVertex3f(+1.0f, -1.0f, -1.0f);	
				gl.glTexCoord2f(0.0f, 1.0f); gl.glVertex3f(+1.0f, -1.0f, +1.0f);	
				gl.glTexCoord2f(1.0f, 1.0f); gl.glVertex3f(-1.0f, -1.0f, +1.0f);
			//Right face
				gl.glTexCoord2f(1.0f, 0.0f); gl.glVertex3f(+1.0f, -1.0f, -1.0f);
				gl.glTexCoord2f(1.0f, 1.0f); gl.glVertex3f(+1.0f, +1.0f, -1.0f);	
				gl.glTexCoord2f(0.0f, 1.0f); gl.glVertex3f(+1.0f, +1.0f, +1.0f);	
				gl.glTexCoord2f(0.0f, 0.0f); gl.glVertex3f(+1.0f, -1.0f, +1.0f);
			//Left Face
				gl.glTexCoord2f(0.0f, 0.0f); gl.glVertex3f(-1.0f, -1.0f, -1.0f);	
				gl.glTexCoord2f(1.0f, 0.0f); gl.glVertex3f(-1.0f, -1.0f, +1.0f);	
				gl.glTexCoord2f(1.0f, 1.0f); gl.glVertex3f(-1.0f, +1.0f, +1.0f);
				gl.glTexCoord2f(0.0f, 1.0f); gl.glVertex3f(-1.0f, +1.0f, -1.0f);
			gl.glEnd();
			
			gl.glFlush();
			// Texturing is switched off again after the cube is drawn, so it is not left enabled
			// between frames.
			gl.glDisable(GL.GL_TEXTURE_2D);		
		}
	}
	
	@Override
	public void initialize(SongContextView.IInitializationData data) {
		// no data
	}
	
	@Override
	public void setCurrentSong(MediaInfo song) {
		// nothing to do
	}
	
	@Override
	public void setArtwork(URL artwork, Action openArtworkAction) {
		// The URL is stored before the early return, so an inactive view still shows this artwork
		// on its next activate.
		fCurrentImageFile= artwork;
		if (fCurrentImage != null) {
			fCurrentImage.dispose();
			fCurrentImage= null;
		}
		if (fPaintRunner == null) {
			return;
		}
		fCurrentImage= createImage(artwork);
		fReloadImage= true;
	}
	
	@Override
	public void setFailureMessage(String reason) {
		// A null URL makes createImage fall back to the unknown-album image, so failures show that
		// placeholder.
		setArtwork(null, null);
	}
	
	@Override
	public void decorate(AlbumArtworkDecorator.Decoration[] decorations) {
	}
	
	@Override
	public Action[] getToolBarActions() {
		return new Action[0];
	}
	
	@Override
	public Control createContent(Composite parent) {
		Composite composite= new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new FillLayout());
		
		GLData data= new GLData();
		// Double buffering matches swapBuffers in each frame; the depth buffer backs the depth
		// test enabled in init.
		data.doubleBuffer= true;
		data.depthSize= 8;
		fCanvas= new GLCanvas(composite, SWT.NONE, data);
		fCanvas.setCurrent();
		// Must follow setCurrent, because the external context wraps whichever native context is
		// current on the canvas.
		fGLContext= GLDrawableFactory.getFactory().createExternalGLContext();
		
		fCanvas.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event e) {
				Rectangle bounds= fCanvas.getBounds();
				fCanvas.setCurrent();
				fGLContext.makeCurrent();
				GL gl= fGLContext.getGL();
				gl.glViewport(0, 0, bounds.width, bounds.height);
				gl.glMatrixMode(GL.GL_PROJECTION);
				gl.glLoadIdentity();
				GLU glu= new GLU();
				// Vertical field of 60 degrees and depth range 1 to 30; a 400x300 canvas gives an
				// aspect ratio of about 1.33.
				glu.gluPerspective(60.0, (float) bounds.width / bounds.height, 1, 30.0);
				gl.glMatrixMode(GL.GL_MODELVIEW);
				gl.glLoadIdentity();
				gl.glTranslated(0.0, 0.0, -3.6);
				fGLContext.release();
			}
		});
			
		fGLContext.makeCurrent();
		GL gl= fGLContext.getGL();
		// GL state such as lights, clear colour and depth test is set once per canvas here, not
		// per frame.
		init(gl);
		fGLContext.release();
		return composite;
	}	
	
	@Override
	public void activate() {
		// A new runner is built on each activate, holding the canvas and context made in
		// createContent.
		fPaintRunner= new PaintRunner(fCanvas, fGLContext);
		if (fCurrentImage != null) {
			fCurrentImage.dispose();
		}
		fCurrentImage= createImage(fCurrentImageFile);
		fReloadImage= true;
		Display display= PlatformUI.getWorkbench().getDisplay();
		if (!display.isDisposed()) {
			// syncExec draws the first frame on the UI thread and blocks until it is done; later
			// frames come from timerExec.
			display.syncExec(fPaintRunner);
		}
	}
	
	@Override
	public void  deactivate() {
		fPaintRunner= null;
	}	
	
	// ---- Private stuff
	
	private void init(GL gl) {
		gl.glShadeModel(GL.GL_SMOOTH);
		// The clear colour follows the system list background, scaled from 0-255 to the 0-1 range
		// GL expects.
		Color bgColor= PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
		gl.glClearColor(bgColor.getRed()/255f, bgColor.getGreen()/255f, bgColor.getBlue()/255f, 0.0f);
		gl.glClearDepth(1.0);
		gl.glEnable(GL.GL_DEPTH_TEST);
		gl.glDepthFunc(GL.GL_LEQUAL);
		gl.glHint(GL.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);
		gl.glHint(GL.GL_TEXTURE_MAG_FILTER, GL.GL_NICEST);
		gl.glEnable(GL.GL_LINE_SMOOTH);
		gl.glHint(GL.GL_LINE_SMOOTH_HINT, GL.GL_NICEST);		

		// first light
		gl.glLightfv(GL.GL_LIGHT1, GL.GL_AMBIENT, FloatBuffer.wrap(
				new float[] { 0.75f, 0.75f, 0.75f, 1.0f }));
		gl.glLightfv(GL.GL_LIGHT1, GL.GL_DIFFUSE, FloatBuffer.wrap( 
				new float[] { 0.75f, 0.75f, 0.75f, 1.0f }));
		gl.glLightfv(GL.GL_LIGHT1, GL.GL_POSITION, FloatBuffer.wrap(
				new float[] { 0.0f, -2.0f, 2.0f, 1.0f }));
		gl.glEnable(GL.GL_LIGHT1);
		// second light
		gl.glLightfv(GL.GL_LIGHT2, GL.GL_AMBIENT, FloatBuffer.wrap(
				new float[] { 0.75f, 0.75f, 0.75f, 1.0f }));
		gl.glLightfv(GL.GL_LIGHT2, GL.GL_DIFFUSE, FloatBuffer.wrap( 
				new float[] { 0.75f, 0.75f, 0.75f, 1.0f }));
		gl.glLightfv(GL.GL_LIGHT2, GL.GL_POSITION, FloatBuffer.wrap(
				new float[] { 2.0f, 0.0f, -2.0f, 1.0f }));
		gl.glEnable(GL.GL_LIGHT2);
		// enable lighting
		gl.glEnable(GL.GL_LIGHTING);
	}	
	
	/**
	 * Scales the image to 256x256 before upload, so every texture has the same fixed size whatever
	 * the artwork's dimensions.
	 */
	private void loadGLTexture(GL gl, Image swtImage) {
		if (fTexture != -1) {
			IntBuffer texture= BufferUtil.newIntBuffer(2);
			texture= texture.put(fTexture);
			// Rewinding sets the position back to 0 so glDeleteTextures reads the name just put
			// there.
			texture.rewind();
			gl.glDeleteTextures(1, texture);
		}		
		boolean useMipMapping= false;
		fTexture= genTexture(gl);
		gl.glBindTexture(GL.GL_TEXTURE_2D, fTexture);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		BufferedImage img= SWTUtils.convertToAWT(swtImage.getImageData().scaledTo(256, 256));
		TextureData texture= new TextureData(0, 0, useMipMapping, img); 
		
		if (useMipMapping) {
			GLU glu= new GLU();
			glu.gluBuild2DMipmaps(GL.GL_TEXTURE_2D, texture.getInternalFormat(), texture.getWidth(), texture.getHeight(), texture.getPixelFormat(), GL.GL_UNSIGNED_BYTE, texture.getBuffer());
		} else {
			gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, texture.getInternalFormat(), texture.getWidth(), texture.getHeight(), 0, texture.getPixelFormat(), GL.GL_UNSIGNED_BYTE, texture.getBuffer());
		}		
	}
	
	/**
	 * Asks GL for one unused texture name, written into tmp[0].
	 */
	private int genTexture(GL gl) {
    	final int[] tmp = new int[1];
    	gl.glGenTextures(1,tmp, 0);  
    	return tmp[0];    	
	}	
	
	/**
	 * The caller owns the returned image; the fields holding it dispose it before replacing it.
	 */
	private Image createImage(URL artwork) {
		if (artwork == null) {
			return UNKNOWN_ALBUM.createImage();
		} else {
			return ImageDescriptor.createFromURL(artwork).createImage();
		}		
	}
}
