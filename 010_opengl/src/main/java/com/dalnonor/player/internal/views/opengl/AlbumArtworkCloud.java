/*
 * Shows album artwork as a cloud of 250 textured cubes scattered at random in an OpenGL canvas
 * inside an SWT composite, with the camera flying to the cube of the album now playing.
 * createContent builds the canvas, the GL state, a cube display list and a shared fallback
 * texture, and initialize binds known artwork URLs to the first cubes. activate starts a
 * PaintRunner that redraws on the UI thread and re-arms itself with a display timer until
 * deactivate stops it or the canvas is disposed. setArtwork and setFailureMessage pick a cube for
 * the current song's album and raise fReloadImage; the next frame uploads the pending image and a
 * state machine moves the look-at point, then the eye, to that cube. Other artwork is uploaded
 * lazily, at most one new cube texture per frame besides the current cube's.
 */
package com.dalnonor.player.internal.views.opengl;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.ui.artwork.AlbumArtwork;
import com.dalnonor.player.ui.artwork.AlbumArtworkDecorator;
import com.dalnonor.player.ui.artwork.AlbumCoverView;
import com.dalnonor.player.ui.artwork.IAlbumArtworkCache;
import com.dalnonor.player.ui.artwork.SongContextView;
import com.sun.opengl.util.BufferUtil;
import com.sun.opengl.util.texture.TextureData;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Random;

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
 * GL work happens in createContent and inside PaintRunner; the other outer methods set fields
 * (fCurrentCube, fReloadImage, fCurrentState) that the next frame reads and acts on.
 */
public class AlbumArtworkCloud extends AlbumCoverView {
    
    /**
     * Mutable point in GL world units; the movement helpers update instances in place, so two
     * holders of one instance share its motion.
     */
    private static final class Coordiante {
        public double x;
        public double y;
        public double z;
        
        public Coordiante(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
        
        /**
         * Formats as "[x, y, z]", e.g. "[1.0, -2.5, 0.0]".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("[");
            sb.append(x);
            sb.append(", ");
            sb.append(y);
            sb.append(", ");
            sb.append(z);
            sb.append("]");
            return sb.toString();
        }
    }
    
    /**
     * One cube in the cloud: a fixed position plus the artwork URL, a decoded SWT image waiting
     * for upload, and the GL texture name bound when it is drawn. The texture is 0 until
     * createContent gives every cube the shared unknown texture.
     */
    private static final class Cube {
        public Coordiante coordinate;
        private URL fImageFile;
        /**
         * Set by createImage(URL, MediaInfo) on the current cube and cleared by the next frame,
         * which uploads and disposes it.
         */
        private Image fImage;
        private int fTexture;
        
        public Cube(float x, float y, float z) {
            coordinate = new Coordiante(x, y, z);
        }
        
        public void setImageFile(URL image) {
            fImageFile = image;
        }
        
        public URL getImageFile() {
            return fImageFile;
        }
        
        public void setImage(Image image) {
            fImage = image;
        }
        
        public Image getImage() {
            return fImage;
        }
        
        public void setTexture(final int texture) {
            fTexture = texture;
        }
        
        public int getTexture() {
            return fTexture;
        }
    }
    
    /**
     * Renders one frame per run on the UI thread and schedules the next through Display.timerExec
     * while not stopped. Each GL section makes fCanvas current before fContext, because the
     * context wraps the canvas's native one.
     */
    private final class PaintRunner implements Runnable {
        
        /**
         * Distance per axis within which moveSoftTo treats the eye as arrived.
         */
        private static final double LOCK = 0.5;
        private final GLCanvas fCanvas;
        private final GLContext fContext;
        private final Coordiante fEyePosition;
        private final Coordiante fLookAtPosition;
        /**
         * Orbit angle in radians; the eye circles its base position by sin and cos of it, and it
         * grows by 0.01 per frame in ROTATE and EYE_MOVE.
         */
        private double rot;
        /**
         * Look-at point captured when a move starts, so moveStraightTo interpolates from a fixed
         * start rather than from the point it is moving.
         */
        private Coordiante fLookAtSource;
        private int fLookAtCounter;
        private boolean fStopped;
        private long fLastDrawTime;
        /**
         * Index of the next cube checked for a lazily created texture; the camera state only
         * advances once it reaches fCubes.length.
         */
        private int fImageCreateCounter;
        
        private PaintRunner(final GLCanvas canvas, final GLContext context) {
            fCanvas = canvas;
            fContext = context;
            fEyePosition = new Coordiante(0, 0, 0);
            fLookAtPosition = new Coordiante(1, 0, 0);
            fImageCreateCounter = 0;
            fLastDrawTime = System.currentTimeMillis();
        }
        
        /**
         * Locks on the runner, as run does before re-arming the timer, so the next frame's check
         * sees the change. A timer already queued still draws one more frame and then does not
         * re-arm.
         */
        public void setStopped(final boolean stopped) {
            synchronized (this) {
                fStopped = stopped;
            }
        }
        
        /**
         * Returning here also skips the rescheduling at the end, so a disposed canvas ends the
         * loop for good.
         */
        public void run() {
            if (fCanvas.isDisposed()) {
                return;
            }
            fCanvas.setCurrent();
            fContext.makeCurrent();
            final GL gl = fContext.getGL();
            gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
            // Resets the modelview left current by the resize listener, so gluLookAt alone sets
            // the camera each frame.
            gl.glLoadIdentity();
            
            // New artwork for fCurrentCube: its old texture is freed unless it is the shared
            // unknown one, which cubes without artwork still use, then the pending image is
            // uploaded, or the unknown texture is reused when the URL is null.
            if (fReloadImage) {
                if (fCurrentCube.getTexture() != fUnknownTexture) {
                    disposeTexture(gl, fCurrentCube.getTexture());
                }
                final URL imageUrl = fCurrentCube.getImageFile();
                if (imageUrl == null) {
                    fCurrentCube.setTexture(fUnknownTexture);
                } else {
                    final Image image = fCurrentCube.getImage();
                    final int texture = loadGLTexture(gl, image);
                    // The SWT image is not needed once its pixels are in GL; clearing it tells
                    // createImage there is nothing left to dispose.
                    image.dispose();
                    fCurrentCube.setImage(null);
                    fCurrentCube.setTexture(texture);
                }
                fReloadImage = false;
            }
            // Walks the cubes from fImageCreateCounter and uploads the first one that has a URL
            // but still shows the unknown texture, so each frame decodes at most one file; cubes
            // without a URL are passed over in the same frame. With all 250 cubes holding artwork,
            // the camera starts moving after 250 frames.
            if (fImageCreateCounter < fCubes.length) {
                boolean created = false;
                do {
                    final Cube cube = fCubes[fImageCreateCounter];
                    final URL imageFile = cube.getImageFile();
                    if (imageFile != null && cube.getTexture() == fUnknownTexture) {
                        final Image image = createImage(imageFile);
                        cube.setTexture(loadGLTexture(gl, image));
                        image.dispose();
                        created = true;
                    }
                    fImageCreateCounter += 1;
                } while (created == false && fImageCreateCounter < fCubes.length);
            } else {
                updateState();
            }
            
            // Offset of the eye around fEyePosition; its length runs from 3.5 at rot = π/2, offset
            // (3.5, 0, 0), to about 4.95 at rot = 0, offset (0, 3.5, 3.5).
            final double x = Math.sin(rot) * 3.5;
            final double y = Math.cos(rot) * 3.5;
            final double z = Math.cos(rot) * 3.5;
            
            final GLU glu = new GLU();
            glu.gluLookAt(fEyePosition.x + x, fEyePosition.y + y, fEyePosition.z + z, fLookAtPosition.x, fLookAtPosition.y,
                    fLookAtPosition.z, 0.0, 1.0, 0.0);
            
            draw(gl);
            gl.glFlush();
            fCanvas.swapBuffers();
            // Released at the end of the frame; the resize listener and the next frame each make
            // the context current again.
            fContext.release();
            
            // The delay aims at one frame per 25 ms, measured from the end of the previous frame,
            // but never below 10 ms: 8 ms since the last frame gives 17, while 22 ms gives 3,
            // which is raised to 10.
            final long time = System.currentTimeMillis();
            synchronized (PaintRunner.this) {
                if (fStopped == false) {
                    int delay = (int) (25 - (time - fLastDrawTime));
                    if (delay < 10) {
                        delay = 10;
                    }
                    PlatformUI.getWorkbench().getDisplay().timerExec(delay, fPaintRunner);
                }
            }
            fLastDrawTime = time;
        }
        
        /**
         * Advances the camera by one frame. A change of current cube sets INIT; INIT snapshots the
         * look-at point, LOOK_AT_MOVE swings it to the cube over 71 frames (counter 0 to 70),
         * EYE_MOVE eases the eye toward the cube while still orbiting, and ROTATE orbits until the
         * next change.
         */
        private void updateState() {
            switch (fCurrentState) {
                case ROTATE:
                    rot += 0.01;
                    break;
                case INIT:
                    fCurrentState = State.LOOK_AT_MOVE;
                    fLookAtSource = new Coordiante(fLookAtPosition.x, fLookAtPosition.y, fLookAtPosition.z);
                    fLookAtCounter = 0;
                    break;
                case LOOK_AT_MOVE:
                    moveStraightTo(fLookAtSource, fCurrentCube.coordinate, fLookAtPosition, fLookAtCounter, 70);
                    fLookAtCounter += 1;
                    // After the last step (counter 70, factor 1) the look-at point is snapped
                    // exactly onto the cube before the eye starts moving.
                    if (fLookAtCounter > 70) {
                        fLookAtPosition.x = fCurrentCube.coordinate.x;
                        fLookAtPosition.y = fCurrentCube.coordinate.y;
                        fLookAtPosition.z = fCurrentCube.coordinate.z;
                        fCurrentState = State.EYE_MOVE;
                    }
                    break;
                case EYE_MOVE:
                    // moveSoftTo returns false once every axis is within LOCK of the cube, which
                    // ends the move.
                    if (moveSoftTo(fEyePosition, fCurrentCube.coordinate) == false) {
                        fCurrentState = State.ROTATE;
                    }
                    rot += 0.01;
                    break;
            }
        }
        
        /**
         * Binds each cube's texture and replays the shared cube list at its position; translating
         * back afterwards restores the modelview for the next cube without pushing a matrix.
         */
        private void draw(final GL gl) {
            gl.glEnable(GL.GL_TEXTURE_2D);
            for (final Cube cube : fCubes) {
                final Coordiante coordinate = cube.coordinate;
                gl.glBindTexture(GL.GL_TEXTURE_2D, cube.getTexture());
                
                gl.glTranslated(coordinate.x, coordinate.y, coordinate.z);
                gl.glCallList(fCubeList);
                gl.glTranslated(-coordinate.x, -coordinate.y, -coordinate.z);
            }
            gl.glDisable(GL.GL_TEXTURE_2D);
        }
        
        /**
         * Sets toMove to source plus (target − source) · counter² / total², easing in: with total
         * 70, counter 35 covers 1225/4900 = 25% of the way and counter 70 all of it. source must
         * be a separate object from toMove, or each step would start from the already moved point.
         */
        private void moveStraightTo(final Coordiante source, final Coordiante target, final Coordiante toMove,
                final int counter, final int total) {
            
            final int totalSquare = total * total;
            final int counterSquare = counter * counter;
            
            final double difx = (target.x - source.x);
            final double movex = (difx / totalSquare) * counterSquare;
            toMove.x = source.x + movex;
            final double dify = (target.y - source.y);
            final double movey = (dify / totalSquare) * counterSquare;
            toMove.y = source.y + movey;
            final double difz = (target.z - source.z);
            final double movez = (difz / totalSquare) * counterSquare;
            toMove.z = source.z + movez;
        }
        
        /**
         * Moves each axis that is more than LOCK away by 1/50 of its remaining gap, so the
         * approach slows geometrically: a gap of 10 becomes 9.8, then 9.604. From 50 units away an
         * axis needs about 228 calls to fall under 0.5. Returns whether any axis moved.
         */
        private boolean moveSoftTo(final Coordiante toMove, final Coordiante target) {
            boolean hasMove = false;
            final double difx = toMove.x - target.x;
            if (difx < -LOCK || difx > LOCK) {
                toMove.x -= difx / 50;
                hasMove = true;
            }
            final double dify = toMove.y - target.y;
            if (dify < -LOCK || dify > LOCK) {
                toMove.y -= dify / 50;
                hasMove = true;
            }
            final double difz = toMove.z - target.z;
            if (difz < -LOCK || difz > LOCK) {
                toMove.z -= difz / 50;
                hasMove = true;
            }
            return hasMove;
        }
    }
    
    /**
     * INIT is set whenever the current cube changes and is left on the next updateState call.
     */
    private enum State {
        ROTATE, LOOK_AT_MOVE, INIT, EYE_MOVE
    }
    
    /**
     * Album to the cube showing it; an album keeps its cube on later songs, so its artwork returns
     * to the same place.
     */
    private final HashMap<Album, Cube> fArtworkToCubeMap;
    private final Cube[] fCubes;
    private final Random fRandom = new Random();
    /**
     * Index of the first cube not yet given to an album; once it reaches fCubes.length, new albums
     * take a random cube.
     */
    private int fFreeIndex;
    /**
     * Shared texture for cubes without artwork; run never deletes it when a cube's texture is
     * replaced.
     */
    private int fUnknownTexture;
    private int fCubeList;
    private Cube fCurrentCube;
    /**
     * Set by createImage when fCurrentCube receives new artwork, and cleared by the next frame
     * after the upload.
     */
    private boolean fReloadImage;
    private GLContext fGLContext;
    private State fCurrentState;
    private GLCanvas fCanvas;
    /**
     * Created on the first activate with the canvas and context from createContent, which must
     * have run before.
     */
    private PaintRunner fPaintRunner;
    private MediaInfo fCurrentInfo;
    
    /**
     * Places 250 cubes at whole-unit positions from −50 to 49 on each axis, e.g. nextInt 73 gives
     * 23.0; positions are not checked against each other, so cubes may overlap.
     */
    public AlbumArtworkCloud() {
        final int count = 250;
        final int size = 100;
        fCubes = new Cube[count];
        for (int i = 0; i < fCubes.length; i += 1) {
            fCubes[i] = new Cube(fRandom.nextInt(size) - (size / 2.0f), fRandom.nextInt(size) - (size / 2.0f), fRandom
                    .nextInt(size) - (size / 2.0f));
        }
        fArtworkToCubeMap = new HashMap<Album, Cube>();
    }
    
    /**
     * Assigns the cache's artwork URLs in order to the first cubes, at most 250; later cubes keep
     * a null URL and the unknown texture. fFreeIndex ends at the number assigned, or stays 0 when
     * the cache is empty. No image is decoded here; the paint loop uploads them lazily.
     */
    @Override
    public void initialize(final SongContextView.IInitializationData data) {
        final IAlbumArtworkCache artworkCache = data.getAlbumArtworkCache();
        final AlbumArtwork[] artworks = artworkCache.getArtworks();
        for (int i = 0; i < artworks.length && i < fCubes.length; i += 1) {
            final AlbumArtwork artwork = artworks[i];
            final Cube cube = fCubes[i];
            final URL image = artwork.getImage();
            cube.setImageFile(image);
            fArtworkToCubeMap.put(artwork.getAlbum(), cube);
            fFreeIndex = i + 1;
        }
        fCurrentState = State.ROTATE;
    }
    
    /**
     * Failure messages arrive with a null URL, which createImage turns into the unknown texture.
     */
    private void setArtworkContext(final URL image, final String description, final MediaInfo info) {
        createImage(image, info);
    }
    
    /**
     * syncExec draws the first frame at once on the UI thread, and that frame keeps the loop going
     * through timerExec.
     */
    @Override
    public void activate() {
        if (fPaintRunner == null) {
            fPaintRunner = new PaintRunner(fCanvas, fGLContext);
        }
        fPaintRunner.setStopped(false);
        final Display display = PlatformUI.getWorkbench().getDisplay();
        if (display.isDisposed() == false) {
            display.syncExec(fPaintRunner);
        }
    }
    
    /**
     * Clears the re-arm flag through setStopped, so the loop stops after the frame already queued.
     */
    @Override
    public void deactivate() {
        fPaintRunner.setStopped(true);
    }
    
    /**
     * Kept so the next setArtwork or setFailureMessage can find the album the artwork belongs to.
     */
    @Override
    public void setCurrentSong(final MediaInfo info) {
        fCurrentInfo = info;
    }
    
    @Override
    public void setArtwork(final URL file, final Action action) {
        setArtworkContext(file, null, fCurrentInfo);
    }
    
    @Override
    public void setFailureMessage(final String message) {
        setArtworkContext(null, message, fCurrentInfo);
    }
    
    @Override
    public void decorate(final AlbumArtworkDecorator.Decoration[] decorations) {
    }
    
    @Override
    public Action[] getToolBarActions() {
        return new Action[0];
    }
    
    /**
     * Builds a double-buffered canvas with an 8-bit depth buffer and wraps its native context in a
     * JOGL external context, which is why setCurrent comes first. The GL setup, cube list and
     * shared unknown texture are all created here, so this must precede activate.
     */
    @Override
    public Control createContent(final Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        composite.setLayout(new FillLayout());
        final GLData data = new GLData();
        data.doubleBuffer = true;
        data.depthSize = 8;
        fCanvas = new GLCanvas(composite, SWT.NONE, data);
        fCanvas.setCurrent();
        
        fGLContext = GLDrawableFactory.getFactory().createExternalGLContext();
        
        // On resize: the viewport covers the canvas, and the projection has a 60° vertical field
        // of view, a width/height aspect, near 1 and far 200.
        fCanvas.addListener(SWT.Resize, new Listener() {
            public void handleEvent(final Event event) {
                final Rectangle bounds = fCanvas.getBounds();
                fCanvas.setCurrent();
                fGLContext.makeCurrent();
                final GL gl = fGLContext.getGL();
                gl.glViewport(0, 0, bounds.width, bounds.height);
                gl.glMatrixMode(GL.GL_PROJECTION);
                gl.glLoadIdentity();
                new GLU().gluPerspective(60.0, (float) bounds.width / bounds.height, 1.0, 200.0);
                gl.glMatrixMode(GL.GL_MODELVIEW);
                gl.glLoadIdentity();
                gl.glTranslated(0, 0, -3.6);
                fGLContext.release();
            }
        });
        fGLContext.makeCurrent();
        final GL gl = fGLContext.getGL();
        init(gl);
        fUnknownTexture = loadGLTexture(gl, UNKNOWN_ALBUM.createImage());
        // Every cube starts on the shared texture; run compares against fUnknownTexture to find
        // cubes that still need their own.
        for (final Cube cube : fCubes) {
            cube.setTexture(fUnknownTexture);
        }
        fGLContext.release();
        return composite;
    }
    
    /**
     * Picks the cube for the album of info: its mapped cube, else the next free one, else a random
     * cube other than the current one (with no current cube the first pick is kept). The image is
     * decoded now but uploaded by the next frame, which holds the GL context; a change of cube
     * restarts the camera at INIT.
     */
    private void createImage(final URL image, final MediaInfo info) {
        // Only the current cube can hold an image that no frame has uploaded yet. It is replaced
        // now, so it is disposed.
        if (fCurrentCube != null && fCurrentCube.getImage() != null) {
            fCurrentCube.getImage().dispose();
            fCurrentCube.setImage(null);
        }
        final Album album = Album.createFromMedia(info);
        Cube cube = fArtworkToCubeMap.get(album);
        if (cube == null) {
            if (fFreeIndex < fCubes.length) {
                cube = fCubes[fFreeIndex];
                fFreeIndex += 1;
            } else {
                do {
                    cube = fCubes[fRandom.nextInt(fCubes.length)];
                } while (cube == fCurrentCube);
            }
            fArtworkToCubeMap.put(album, cube);
        }
        cube.setImageFile(image);
        if (image != null) {
            cube.setImage(createImage(image));
        }
        if (fCurrentCube != cube) {
            fCurrentCube = cube;
            fCurrentState = State.INIT;
        }
        // Raised even when the cube stays the same, so new artwork for the current album is
        // uploaded as well.
        fReloadImage = true;
    }
    
    /**
     * Sets fixed GL state once: smooth shading, a clear color from the list background system
     * color scaled from 0–255 to 0–1, depth testing with LEQUAL, two positional lights (w = 1) at
     * 0.75 intensity, and a display list holding one cube at the origin that draw translates into
     * place.
     */
    private void init(final GL gl) {
        gl.glShadeModel(GL.GL_SMOOTH);
        
        final Color background = PlatformUI.getWorkbench().getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
        gl.glClearColor(background.getRed() / 255.0f, background.getGreen() / 255.0f, background.getBlue() / 255.0f, 0.0f);
        gl.glClearDepth(1.0);
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glDepthFunc(GL.GL_LEQUAL);
        gl.glHint(GL.GL_PERSPECTIVE_CORRECTION_HINT, GL.GL_NICEST);
        gl.glHint(GL.GL_TEXTURE_MAG_FILTER, GL.GL_NICEST);
        
        // lighting
        gl.glLightfv(GL.GL_LIGHT1, GL.GL_AMBIENT, FloatBuffer.wrap(new float[] {0.75f, 0.75f, 0.75f, 1f}));
        gl.glLightfv(GL.GL_LIGHT1, GL.GL_DIFFUSE, FloatBuffer.wrap(new float[] {0.75f, 0.75f, 0.75f, 1f}));
        gl.glLightfv(GL.GL_LIGHT1, GL.GL_POSITION, FloatBuffer.wrap(new float[] {0f, 0f, 0f, 1f}));
        gl.glEnable(GL.GL_LIGHT1);
        gl.glLightfv(GL.GL_LIGHT2, GL.GL_AMBIENT, FloatBuffer.wrap(new float[] {0.75f, 0.75f, 0.75f, 1f}));
        gl.glLightfv(GL.GL_LIGHT2, GL.GL_DIFFUSE, FloatBuffer.wrap(new float[] {0.75f, 0.75f, 0.75f, 1f}));
        gl.glLightfv(GL.GL_LIGHT2, GL.GL_POSITION, FloatBuffer.wrap(new float[] {200, 0, -200, 1f}));
        gl.glEnable(GL.GL_LIGHT2);
        gl.glEnable(GL.GL_LIGHTING);
        
        fCubeList = gl.glGenLists(1);
        gl.glNewList(fCubeList, GL.GL_COMPILE);
        drawCube(gl, 0, 0, 0);
        gl.glEndList();
    }
    
    /**
     * Gets a new texture name, scales the image to 256×256 so every texture has the same
     * power-of-two size, and builds its mipmap chain with GLU. The caller keeps ownership of the
     * image and disposes it; the GL context must be current.
     */
    private int loadGLTexture(final GL gl, final Image image) {
        final boolean mipmap = true;
        final int result = genTexture(gl);
        gl.glBindTexture(GL.GL_TEXTURE_2D, result);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
        final BufferedImage buffer = SWTUtils.convertToAWT(image.getImageData().scaledTo(256, 256));
        final TextureData texture = new TextureData(0, 0, mipmap, buffer);
        
        if (mipmap) {
            final GLU glu = new GLU();
            glu.gluBuild2DMipmaps(GL.GL_TEXTURE_2D, texture.getInternalFormat(), texture.getWidth(), texture.getHeight(),
                    texture.getPixelFormat(), GL.GL_UNSIGNED_BYTE, texture.getBuffer());
        } else {
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, texture.getInternalFormat(), texture.getWidth(), texture.getHeight(), 0,
                    texture.getPixelFormat(), GL.GL_UNSIGNED_BYTE, texture.getBuffer());
        }
        return result;
    }
    
    /**
     * Deletes one texture name; the GL context must be current, as it is inside run.
     */
    private void disposeTexture(final GL gl, final int texture) {
        IntBuffer intBuffer = BufferUtil.newIntBuffer(2);
        intBuffer = intBuffer.put(texture);
        // rewind so the texture name just written is the one deleted
        intBuffer.flip();
        gl.glDeleteTextures(1, intBuffer);
    }
    
    /**
     * Asks GL for one unused texture name through a one-element array.
     */
    private int genTexture(final GL gl) {
        final int[] tmp = new int[1];
        gl.glGenTextures(1, tmp, 0);
        return tmp[0];
    }
    
    /**
     * Returns a new SWT image that the caller must dispose; a null URL yields the unknown album
     * image.
     */
    private Image createImage(final URL image) {
        if (image == null) {
            return UNKNOWN_ALBUM.createImage();
        }
        return ImageDescriptor.createFromURL(image).createImage();
    }
    
    /**
     * Emits a cube of edge 2 centered at (x, y, z) as six quads, each face mapped to the whole
     * texture. Each glTexCoord2f sets the coordinate that the following glVertex3f takes.
     */
    private void drawCube(final GL gl, final float x, final float y, final float z) {
        gl.glBegin(GL.GL_QUADS);
        // Front Face
        gl.glTexCoord2f(0.0f, 1.0f);
        gl.glVertex3f(x + -1.0f, y + -1.0f, z + 1.0f);
        gl.glTexCoord2f(1.0f, 1.0f);
        gl.glVertex3f(x + 1.0f, y + -1.0f, z + 1.0f);
        gl.glTexCoord2f(1.0f, 0.0f);
        gl.glVertex3f(x + 1.0f, y + 1.0f, z + 1.0f);
        gl.glTexCoord2f(0.0f, 0.0f);
        gl.glVertex3f(x + -1.0f, y + 1.0f, z + 1.0f);
        // Back Face
        gl.glTexCoord2f(0.0f, 0.0f);
        gl.glVertex3f(x + -1.0f, y + -1.0f, z + -1.0f);
        gl.glTexCoord2f(0.0f, 1.0f);
        gl.glVertex3f(x + -1.0f, y + 1.0f, z + -1.0f);
        gl.glTexCoord2f(1.0f, 1.0f);
        gl.glVertex3f(x + 1.0f, y + 1.0f, z + -1.0f);
        gl.glTexCoord2f(1.0f, 0.0f);
        gl.glVertex3f(x + 1.0f, y + -1.0f, z + -1.0f);
        // Top Face
        gl.glTexCoord2f(1.0f, 1.0f);
        gl.glVertex3f(x + -1.0f, y + 1.0f, z + -1.0f);
        gl.glTexCoord2f(1.0f, 0.0f);
        gl.glVertex3f(x + -1.0f, y + 1.0f, z + 1.0f);
        gl.glTexCoord2f(0.0f, 0.0f);
        gl.glVertex3f(x + 1.0f, y + 1.0f, z + 1.0f);
        gl.glTexCoord2f(0.0f, 1.0f);
        gl.glVertex3f(x + 1.0f, y + 1.0f, z + -1.0f);
        // Bottom Face
        gl.glTexCoord2f(1.0f, 0.0f);
        gl.glVertex3f(x + -1.0f, y + -1.0f, z + -1.0f);
        gl.glTexCoord2f(0.0f, 0.0f);
        gl.glVertex3f(x + 1.0f, y + -1.0f, z + -1.0f);
        gl.glTexCoord2f(0.0f, 1.0f);
        gl.glVertex3f(x + 1.0f, y + -1.0f, z + 1.0f);
        gl.glTexCoord2f(1.0f, 1.0f);
        gl.glVertex3f(x + -1.0f, y + -1.0f, z + 1.0f);
        // Right face
        gl.glTexCoord2f(1.0f, 0.0f);
        gl.glVertex3f(x + 1.0f, y + -1.0f, z + -1.0f);
        gl.glTexCoord2f(1.0f, 1.0f);
        gl.glVertex3f(x + 1.0f, y + 1.0f, z + -1.0f);
        gl.glTexCoord2f(0.0f, 1.0f);
        gl.glVertex3f(x + 1.0f, y + 1.0f, z + 1.0f);
        gl.glTexCoord2f(0.0f, 0.0f);
        gl.glVertex3f(x + 1.0f, y + -1.0f, z + 1.0f);
        // Left Face
        gl.glTexCoord2f(0.0f, 0.0f);
        gl.glVertex3f(x + -1.0f, y + -1.0f, z + -1.0f);
        gl.glTexCoord2f(1.0f, 0.0f);
        gl.glVertex3f(x + -1.0f, y + -1.0f, z + 1.0f);
        gl.glTexCoord2f(1.0f, 1.0f);
        gl.glVertex3f(x + -1.0f, y + 1.0f, z + 1.0f);
        gl.glTexCoord2f(0.0f, 1.0f);
        gl.glVertex3f(x + -1.0f, y + 1.0f, z + -1.0f);
        gl.glEnd();
    }
}
