/*
 * Draws a time row made of the current time, a thin seek bar and the total time, and turns clicks
 * on the bar into seek requests to the controller. setProgress updates both labels and the
 * fraction fPercentage, which the paint listener reads; setEnabled sets the flag that picks the
 * bar's background. createContent must run before setEnabled or setProgress, since both use the
 * widgets it creates.
 */
package com.dalnonor.player.internal.ui.views;

import com.dalnonor.player.internal.ui.player.MusicPlayerContoller;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class ProgressBlock
{
	private Label												fMaxTimeLabel;
	private Label												fCurrentTimeLabel;
	private Canvas											fCanvas;
	/**
	 * The played fraction, normally 0 to 1. The value -1 means the total time is unknown, and only
	 * the background is painted.
	 */
	private double											fPercentage;
	private boolean											fEnabled;
	private final MusicPlayerContoller	fController;

	public ProgressBlock(MusicPlayerContoller controller)
	{
		fController = controller;
	}

	public void createContent(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);

		fCurrentTimeLabel = new Label(composite, SWT.NONE);
		fCurrentTimeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		fCurrentTimeLabel.setText("00:00");

		// NO_BACKGROUND leaves all painting to the paint listener, which fills the whole client
		// area. NO_REDRAW_RESIZE is why the resize listener requests a full redraw, because the
		// bar's width scales with the canvas.
		fCanvas = new Canvas(composite, SWT.BORDER | SWT.NO_BACKGROUND | SWT.NO_REDRAW_RESIZE);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.heightHint = 5;
		fCanvas.setLayoutData(layoutData);

		fCanvas.addListener(SWT.Resize, new Listener()
		{
			@Override
			public void handleEvent(Event e)
			{
				fCanvas.redraw();
			}
		});

		fCanvas.addListener(SWT.Paint, new Listener()
		{
			@Override
			public void handleEvent(Event e)
			{
				GC gc = e.gc;
				Rectangle client = fCanvas.getClientArea();
				int clientWidth = client.width;
				int clientHeight = client.height;
				// A white track is drawn only when the block is enabled and the length is known;
				// otherwise the canvas takes the surrounding composite's background.
				if (fEnabled && fPercentage >= 0)
				{
					gc.setBackground(e.display.getSystemColor(SWT.COLOR_WHITE));
				}
				else
				{
					gc.setBackground(composite.getBackground());
				}
				gc.fillRectangle(0, 0, clientWidth, clientHeight);

				if (fPercentage < 0)
				{
					return;
				}

				gc.setBackground(e.display.getSystemColor(SWT.COLOR_GRAY));

				// A 200 px wide client area at 0.25 gives a 50 px gray bar.
				int width = (int) Math.round(clientWidth * fPercentage);
				gc.fillRectangle(0, 0, width, clientHeight);
			}
		});

		fCanvas.addMouseMoveListener(new MouseMoveListener()
		{
			@Override
			public void mouseMove(MouseEvent e)
			{
				// Checked on every mouse move, so the hand cursor appears only while the
				// controller allows seeking.
				if (fController.canSeek())
				{
					fCanvas.setCursor(e.display.getSystemCursor(SWT.CURSOR_HAND));
				}
				else
				{
					fCanvas.setCursor(null);
				}
			}
		});

		fCanvas.addMouseListener(new MouseListener()
		{
			@Override
			public void mouseUp(MouseEvent e)
			{
				if (!fController.canSeek())
				{
					return;
				}

				// The click position becomes a whole percentage, truncated: x = 150 on a 300 px
				// bar gives 0.5 and calls seek(50).
				double width = fCanvas.getBounds().width;
				double pos = e.x;
				double percentage = pos / width;
				fController.seek((int) (percentage * 100));
			}

			@Override
			public void mouseDown(MouseEvent e)
			{
			}

			@Override
			public void mouseDoubleClick(MouseEvent e)
			{
			}
		});

		fMaxTimeLabel = new Label(composite, SWT.NONE);
		fMaxTimeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		fMaxTimeLabel.setText("00:00");
	}

	public void setEnabled(boolean enabled)
	{
		fCurrentTimeLabel.setEnabled(enabled);
		fMaxTimeLabel.setEnabled(enabled);
		// The flag is read only while painting, so the bar's background changes at the next
		// repaint, such as the redraw triggered by setProgress.
		fEnabled = enabled;
	}

	/**
	 * If totalTimeMs is negative, this specifies a indeterminated system time.
	 * 
	 * @param currentTimeMS
	 *          the current time in ms in the system.
	 * @param totalTimeMs
	 *          the maximum time in ms in the system.
	 */
	public void setProgress(long currentTimeMS, long totalTimeMs)
	{
		fCurrentTimeLabel.setText(getText(currentTimeMS));
		if (totalTimeMs < 0)
		{
			fMaxTimeLabel.setText("?");
			fPercentage = -1;
			fCanvas.redraw();
		}
		else
		{
			fMaxTimeLabel.setText(getText(totalTimeMs));
			fPercentage = (double) currentTimeMS / totalTimeMs;
			fCanvas.redraw();
		}
	}

	private String getText(long ms)
	{
		// Formats as mm:ss, zero-padding each part below 10: 125500 ms gives 125 s, which is 2 min
		// and 5 s, so "02:05". A time of 100 minutes or more shows three minute digits.
		int secs = (int) (ms / 1000d);
		int mn = (int) (secs / 60d);
		secs -= (mn * 60);

		String secondString = String.valueOf(secs);
		if (secs < 10)
		{
			secondString = "0" + secondString;
		}

		String minutesString = String.valueOf(mn);
		if (mn < 10)
		{
			minutesString = "0" + minutesString;
		}

		return minutesString + ":" + secondString;
	}
}
