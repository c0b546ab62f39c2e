/*
 * Adds a background option to the JFace progress dialog by replacing its button bar with an
 * "Always run in background" checkbox, a "Run in Background" button and the cancel button. The
 * checkbox state lives in a field that callers read through isAlwaysRunInBackground. Pressing the
 * background button goes through the cancel handling and then sets the return code to OK, so
 * callers can tell backgrounding apart from a plain cancel.
 */
package com.dalnonor.player.internal.ui.dialogs;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class BackgroundableProgressDialog extends ProgressMonitorDialog {

	private boolean fIsRunInBackground;

	public BackgroundableProgressDialog(Shell parent) {
		super(parent);
		// Border, title bar and close box only, with no resize or minimize and maximize flags.
		setShellStyle(SWT.BORDER | SWT.TITLE | SWT.CLOSE);
	}

	public boolean isAlwaysRunInBackground() {
		return fIsRunInBackground;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Spans two columns of the parent's layout so the bar can use the full dialog width.
		data.horizontalSpan = 2;
		composite.setLayoutData(data);
		// One column each for the checkbox, the background button and the cancel button, in that
		// order.
		composite.setLayout(new GridLayout(3, false));

		final Button alwaysRunInBackground = new Button(composite, SWT.CHECK);
		alwaysRunInBackground.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
		alwaysRunInBackground.setText("Always run in background");
		// Sets the arrow cursor on the checkbox itself, independent of the cursor set on the
		// dialog shell.
		alwaysRunInBackground.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		alwaysRunInBackground.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// The field follows every toggle, so it holds the last state even if the dialog
				// closes another way.
				fIsRunInBackground = alwaysRunInBackground.getSelection();
			}
		});

		Button backgroundButton = createButton(composite, BACKGROUND_BUTTON, "Run in Background", false);
		backgroundButton.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));

		createCancelButton(composite);

		return composite;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Cancel handling runs first, and then OK replaces the return code it leaves.
		if (buttonId == BACKGROUND_BUTTON) {
			cancelPressed();
			setReturnCode(OK);
		} else
			super.buttonPressed(buttonId);
	}

	/**
	 * Must not collide with the standard dialog button ids, or buttonPressed would route those
	 * buttons here.
	 */
	private static final int BACKGROUND_BUTTON = 3746;
}
