/*
 * Shows album artwork scaled to fit an SWT canvas, with optional icon decorations around its
 * corners that can be clicked. Each paint draws into an offscreen image: the artwork is scaled to
 * keep its aspect ratio and centred horizontally, then an optional failure message and the four
 * corner groups of decorations are drawn. Each drawn area is recorded as an ActionRegion in
 * fActionModel. The mouse listeners test against that list to show a hand cursor and to run the
 * matching action on a left click. setArtwork, setFailureMessage and decorate change the shared
 * state and then redraw, so createContent must run before any of them; the toggle action flips
 * fShowDecorators and saves it in a dialog settings section that the constructor reads back.
 */
package com.dalnonor.player.internal.ui.views.artwork;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.ui.artwork.AlbumArtworkDecorator.Decoration;
import com.dalnonor.player.ui.artwork.AlbumCoverView;
import com.dalnonor.player.ui.artwork.SongContextView;

import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A simple implementation of AlbumCoverView
 */
public class SimpleAlbumCoverView extends AlbumCoverView {

    private Canvas fCanvas;
    /**
     * Starts as the placeholder from UNKNOWN_ALBUM, so the paint handler always has bounds to
     * scale; setArtworkContext disposes it before replacing it.
     */
    private Image fCurrentImage = createImage(null);
    /**
     * Failure text drawn over the artwork's lower left; setArtwork sets it to null, which hides
     * it.
     */
    private String fImageDecoration;
    /**
     * Runs on a click anywhere on the artwork; setFailureMessage sets it to null, so the artwork
     * then shows no hand cursor and a click does nothing.
     */
    private Action fPrimaryAction;
    private boolean fShowDecorators;

    // some groups for decorations
    private Decoration[] fTopLeftDecorations = new Decoration[0];
    private Decoration[] fTopRightDecorations = new Decoration[0];
    private Decoration[] fBottomLeftDecorations = new Decoration[0];
    private Decoration[] fBottomRightDecorations = new Decoration[0];

    /**
     * Click regions in the order they were painted; only the paint handler fills it, and the mouse
     * listeners read it.
     */
    final ArrayList<ActionRegion> fActionModel = new ArrayList<ActionRegion>();

    /**
     * Created on the first getToolBarActions call and reused after that.
     */
    private Action[] fToolbarActions;

    public SimpleAlbumCoverView() {
        IDialogSettings section = getDialogSettings();
        // The section exists only after the toggle action first runs, and that action always
        // writes the key; until then decorations are shown.
        if (section != null) {
            fShowDecorators = section.getBoolean("showDecorations");
        } else {
            fShowDecorators = true;
        }
    }

    @Override
    public void initialize(SongContextView.IInitializationData data) {
    }

    @Override
    public Control createContent(Composite parent) {
        // NO_BACKGROUND is possible because paint fills the whole client area itself.
        // NO_REDRAW_RESIZE stops a resize from repainting, so the Resize listener below asks for
        // the redraw.
        fCanvas = new Canvas(parent, SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
        fCanvas.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        fCanvas.addListener(SWT.Resize, new Listener() {
            @Override
            public void handleEvent(Event e) {
                fCanvas.redraw();
            }
        });

        fCanvas.addListener(SWT.Paint, new Listener() {
            @Override
            public void handleEvent(Event e) {
                GC gc = e.gc;
                Rectangle rect = fCurrentImage.getBounds();
                Rectangle client = fCanvas.getClientArea();

                int imageWidth = rect.width;
                int imageHeight = rect.height;
                int canvasWidth = client.width;
                int canvasHeight = client.height;

                // Scales both axes by the smaller ratio so the image fits in both directions. For
                // a 300x300 image on a 400x200 canvas: scaleX 1.33, scaleY 0.67, both become 0.67,
                // target 200x200, posX = 200 - 100 = 100.
                double scaleX = (double) canvasWidth / imageWidth;
                double scaleY = (double) canvasHeight / imageHeight;

                if (scaleX < scaleY) {
                    scaleY = scaleX;
                } else {
                    scaleX = scaleY;
                }

                // Clamps the sizes so a scale factor below zero cannot produce a negative width or
                // height.
                int targetWidth = Math.max((int) (imageWidth * scaleX), 0);
                int targetHeight = Math.max((int) (imageHeight * scaleY), 0);

                // Everything is drawn into this buffer first and copied to the canvas in one step,
                // so no half-drawn frame shows.
                Image allImage = new Image(gc.getDevice(), canvasWidth, canvasHeight);
                allImage.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_BACKGROUND));

                GC gc2 = new GC(allImage);
                gc2.setBackground(gc.getDevice().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
                gc2.fillRectangle(0, 0, canvasWidth, canvasHeight);

                // Centres horizontally; the artwork is always top-aligned at y = 0.
                int posX = (int) (canvasWidth / 2.0 - targetWidth / 2.0);
                Rectangle artworkRect = new Rectangle(Math.max(posX, 0), 0, targetWidth, targetHeight);

                gc2.setAntialias(SWT.ON);
                gc2.drawImage(fCurrentImage, 0, 0, imageWidth, imageHeight, artworkRect.x,
                        artworkRect.y, artworkRect.width, artworkRect.height);

                if (fImageDecoration != null) {
                    gc2.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
                    // The text starts 5 px right of the artwork's left edge and 20 px above its
                    // bottom, clamped at 0; the final true draws it without a background box.
                    gc2.drawString(fImageDecoration, Math.max(0, posX + 5), Math.max(
                            targetHeight - 20, 0), true);
                }

                // The click regions are rebuilt on every paint so they match what is currently
                // drawn. The artwork region is added last, and hit tests return the first match,
                // so a decoration's action wins wherever the decoration overlaps the artwork.
                fActionModel.clear();

                // When decorations are hidden, no decoration regions are added, so only the
                // artwork stays clickable.
                if (fShowDecorators) {
                    drawDecorations(canvasWidth, artworkRect, gc2);
                }

                // Added even when fPrimaryAction is null; a point inside it then matches a region
                // with no action, so the cursor stays normal and a click does nothing.
                fActionModel.add(new ActionRegion(fPrimaryAction, artworkRect.x, artworkRect.y,
                        artworkRect.width, artworkRect.height));

                // Both the GC and the buffer are native resources created on each paint, so they
                // are released here.
                gc2.dispose();
                gc.drawImage(allImage, 0, 0);
                allImage.dispose();
            }

            // Lays out each corner group with a 5 px gap between icons and records a region for
            // each decoration that has an action.
            private void drawDecorations(int canvasWidth, Rectangle artworkRect, GC gc2) {
                // draw the top left decorations
                synchronized (fTopLeftDecorations) {
                    // The row starts 10 px left of the artwork, clamped at the canvas edge, and
                    // grows to the right.
                    int decorationPositionX = Math.max(artworkRect.x - 10, 0);
                    int decorationPositionY = artworkRect.y;

                    for (Decoration decoration : fTopLeftDecorations) {
                        Image image = decoration.getImage();
                        gc2.drawImage(image, decorationPositionX, decorationPositionY);

                        Rectangle bounds = image.getBounds();

                        Action action = decoration.getAction();
                        if (action != null) {
                            fActionModel.add(new ActionRegion(action, decorationPositionX,
                                    decorationPositionY, bounds.width, bounds.height));
                        }

                        decorationPositionX += bounds.width + 5;
                    }
                }

                // draw the top right decorations
                synchronized (fTopRightDecorations) {
                    // The cursor marks each icon's right edge and moves left. With the artwork at
                    // x 100 and width 200 on a 400 px canvas it starts at 310; a 16 px icon goes
                    // at 294, and the next one's right edge is 289.
                    int decorationPositionX = Math.min(artworkRect.x + artworkRect.width + 10,
                            canvasWidth);
                    int decorationPositionY = artworkRect.y;

                    for (Decoration decoration : fTopRightDecorations) {
                        Image image = decoration.getImage();
                        Rectangle bounds = image.getBounds();
                        int posx = decorationPositionX - bounds.width;
                        gc2.drawImage(image, posx, decorationPositionY);

                        Action action = decoration.getAction();
                        if (action != null) {
                            fActionModel.add(new ActionRegion(action, posx, decorationPositionY,
                                    bounds.width, bounds.height));
                        }

                        decorationPositionX -= (bounds.width + 5);
                    }
                }

                // draw the bottom right decorations
                synchronized (fBottomRightDecorations) {
                    // Starts 30 px right of the artwork and grows left; icons are bottom-aligned
                    // with the artwork's bottom edge.
                    int decorationPositionX = Math.min(artworkRect.x + artworkRect.width + 30,
                            canvasWidth);
                    int decorationPositionY = artworkRect.y + artworkRect.height;

                    for (Decoration decoration : fBottomRightDecorations) {
                        Image image = decoration.getImage();
                        Rectangle bounds = image.getBounds();
                        int posx = decorationPositionX - bounds.width;
                        int posy = decorationPositionY - bounds.height;
                        gc2.drawImage(image, posx, posy);

                        Action action = decoration.getAction();
                        if (action != null) {
                            fActionModel.add(new ActionRegion(action, posx, posy, bounds.width,
                                    bounds.height));
                        }

                        decorationPositionX -= (bounds.width + 5);
                    }
                }

                // draw the bottom left decorations
                synchronized (fBottomLeftDecorations) {
                    // Starts 30 px left of the artwork, clamped at 0, and grows right, with icons
                    // bottom-aligned like the bottom-right group.
                    int decorationPositionX = Math.max(artworkRect.x - 30, 0);
                    int decorationPositionY = artworkRect.y + artworkRect.height;

                    for (Decoration decoration : fBottomLeftDecorations) {
                        Image image = decoration.getImage();
                        Rectangle bounds = image.getBounds();
                        int posy = decorationPositionY - bounds.height;
                        gc2.drawImage(image, decorationPositionX, posy);

                        Action action = decoration.getAction();
                        if (action != null) {
                            fActionModel.add(new ActionRegion(action, decorationPositionX, posy,
                                    bounds.width, bounds.height));
                        }

                        decorationPositionX += bounds.width + 5;
                    }
                }
            }

        });

        fCanvas.addMouseMoveListener(new MouseMoveListener() {
            @Override
            public void mouseMove(MouseEvent e) {
                if (hasDecoratingAction(e.x, e.y)) {
                    fCanvas.setCursor(e.display.getSystemCursor(SWT.CURSOR_HAND));
                } else {
                    fCanvas.setCursor(null);
                }
            }

            // Region edges are inclusive on both sides, so a region of width w accepts w + 1 x
            // positions. This test must match getDecorationAction below, or the hand cursor would
            // disagree with what a click does: a region without an action is not clickable.
            private boolean hasDecoratingAction(int x, int y) {
                int size = fActionModel.size();
                for (int i = 0; i < size; i++) {
                    ActionRegion region = fActionModel.get(i);
                    if (region.x <= x && x <= (region.x + region.width) && region.y <= y
                            && y <= (region.y + region.height)) {
                        // The first region that contains the point decides, even if a later region
                        // under it has an action.
                        return region.action != null;
                    }
                }

                return false;
            }
        });

        fCanvas.addMouseListener(new MouseListener() {

            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }

            @Override
            public void mouseDown(final MouseEvent event) {
                // Only the primary button runs actions.
                if (event.button != 1) {
                    return;
                }

                // Any exception from the action is logged through the plugin instead of reaching
                // the SWT event loop.
                SafeRunner.run(new ISafeRunnable() {
                    @Override
                    public void handleException(Throwable exception) {
                        EvolutionPlayerUIPlugin.log(exception);
                    }

                    @Override
                    public void run() throws Exception {
                        Action decorationAction = getDecorationAction(event.x, event.y);
                        if (decorationAction != null) {
                            decorationAction.run();
                        }
                    }
                });
            }

            // Uses the same inclusive bounds and first-match order as hasDecoratingAction; returns
            // null when no region contains the point or the matching region has no action.
            final Action getDecorationAction(int x, int y) {
                int size = fActionModel.size();
                for (int i = 0; i < size; i++) {
                    ActionRegion region = fActionModel.get(i);
                    if (region.x <= x && x <= (region.x + region.width) && region.y <= y
                            && y <= (region.y + region.height)) {
                        return region.action;
                    }
                }

                return null;
            }

            @Override
            public void mouseUp(MouseEvent event) {
            }

        });

        return fCanvas;
    }

    @Override
    public Action[] getToolBarActions() {
        if (fToolbarActions == null) {
            fToolbarActions = new Action[] { new ToggleDecorationAction(), };
        }

        return fToolbarActions;
    }

    @Override
    public void setCurrentSong(MediaInfo info) {
    }

    @Override
    public void setArtwork(URL image, Action action) {
        // Stored before setArtworkContext, so it changes even if that call returns early because
        // the canvas is disposed.
        fPrimaryAction = action;
        // A null message clears any failure text left by an earlier setFailureMessage.
        setArtworkContext(image, null);
    }

    @Override
    public void setFailureMessage(String message) {
        // A null URL makes setArtworkContext fall back to the placeholder image, with the message
        // drawn over it.
        fPrimaryAction = null;
        setArtworkContext(null, message);
    }

    @Override
    public void decorate(Decoration[] decorations) {
        ArrayList<Decoration> topLeft = new ArrayList<Decoration>();
        ArrayList<Decoration> topRight = new ArrayList<Decoration>();
        ArrayList<Decoration> bottomRight = new ArrayList<Decoration>();
        ArrayList<Decoration> bottomLeft = new ArrayList<Decoration>();

        // Sorts by corner and keeps the input order within each corner; a position other than the
        // four corners is dropped.
        for (Decoration decoration : decorations) {
            switch (decoration.getPosition()) {
                case TOP_LEFT: {
                    topLeft.add(decoration);
                    break;
                }
                case TOP_RIGHT: {
                    topRight.add(decoration);
                    break;
                }
                case BOTTOM_RIGHT: {
                    bottomRight.add(decoration);
                    break;
                }
                case BOTTOM_LEFT: {
                    bottomLeft.add(decoration);
                    break;
                }
                default:
                    break;
            }
        }

        // The lists are built before any lock is taken, so each swap below is one assignment.
        synchronized (fTopLeftDecorations) {
            fTopLeftDecorations = topLeft.toArray(new Decoration[topLeft.size()]);
        }

        synchronized (fTopRightDecorations) {
            fTopRightDecorations = topRight.toArray(new Decoration[topRight.size()]);
        }

        synchronized (fBottomLeftDecorations) {
            fBottomLeftDecorations = bottomLeft.toArray(new Decoration[bottomLeft.size()]);
        }

        synchronized (fBottomRightDecorations) {
            fBottomRightDecorations = bottomRight.toArray(new Decoration[bottomRight.size()]);
        }

        // The repaint rebuilds fActionModel, so click regions from the old decorations go away.
        fCanvas.redraw();
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    private Image createImage(URL image) {
        if (image == null) {
            // Each call makes a new Image, which the caller owns and must dispose.
            return UNKNOWN_ALBUM.createImage();
        }
        return ImageDescriptor.createFromURL(image).createImage();
    }

    private void setArtworkContext(URL image, String description) {
        // Needs createContent to have run; once the canvas is disposed, neither the image nor the
        // message changes.
        if (fCanvas.isDisposed()) {
            return;
        }

        fImageDecoration = description;

        // Frees the old native image before it is replaced.
        if (fCurrentImage != null) {
            fCurrentImage.dispose();
        }

        fCurrentImage = createImage(image);

        fCanvas.redraw();
    }

    /**
     * Returns null until the toggle action has created the section.
     */
    private IDialogSettings getDialogSettings() {
        return EvolutionPlayerUIPlugin.getDefault().getDialogSettings()
                .getSection("simpleCoverViewSection");
    }

    /**
     * A rectangle in canvas pixels and the action to run for it; action can be null for the
     * artwork region.
     */
    static class ActionRegion {
        final int x;
        final int y;
        final int height;
        final int width;
        public final Action action;

        public ActionRegion(Action action, int x, int y, int width, int height) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * A check-box toolbar action whose checked state mirrors fShowDecorators.
     */
    private class ToggleDecorationAction extends Action {

        public ToggleDecorationAction() {
            super("Toggle decorations", AS_CHECK_BOX);

            this.setImageDescriptor(EvolutionPlayerUIPlugin
                    .getImageDescriptor("icons/full/eview16/toggle-decorations.gif"));

            // Brings the checked state and tooltip in line with the value the constructor loaded.
            update();
        }

        @Override
        public void run() {
            fShowDecorators = !fShowDecorators;

            IDialogSettings section = EvolutionPlayerUIPlugin.getDefault().getDialogSettings()
                    .getSection("simpleCoverViewSection");
            // Created on the first toggle, so getDialogSettings returns it from then on.
            if (section == null) {
                section = EvolutionPlayerUIPlugin.getDefault().getDialogSettings()
                        .addNewSection("simpleCoverViewSection");
            }

            section.put("showDecorations", fShowDecorators);

            update();

            // The repaint adds or drops the decorations and their click regions.
            fCanvas.redraw();
        }

        private void update() {
            // The tooltip names what the next click will do, not the current state.
            setChecked(fShowDecorators);
            if (fShowDecorators) {
                setToolTipText("Disable decorations");
            } else {
                setToolTipText("Enable decorations");
            }
        }

    }
}
