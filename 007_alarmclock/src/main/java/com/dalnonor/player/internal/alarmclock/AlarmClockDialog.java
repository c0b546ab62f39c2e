/*
 * Shows the alarm state in a resizable window with two stacked pages: a green page when no alarm
 * is set, and a red page counting down to the next alarm. Both pages read and change the plug-in's
 * shared AlarmManager. They open SetAlarmClockDialog to pick a song and time, then swap pages. A
 * UI timer reschedules itself to refresh the countdown each second until its label is disposed.
 * Each enlarged banner font made here is disposed with the shell.
 */
package com.dalnonor.player.internal.alarmclock;

import java.util.Calendar;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.part.PageBook;

public class AlarmClockDialog extends TrayDialog {

	/**
	 * Fetched once when the dialog object is built, so the plug-in must already be started; the
	 * button handlers fetch the manager again.
	 */
	private final AlarmManager fAlarmManager = AlarmclockPlugin.getDefault().getAlarmManager();
	private PageBook fBook;
	private Composite fSetPage;
	private Composite fResetPage;
	private Label fAlarmInLabel;
	private Runnable fUpdateRunnable;

	public AlarmClockDialog(Shell shell) {
		super(shell);
	}

	@Override
	protected int getShellStyle() {
		// Full trim without a modal bit, so the window can be resized and doesn't block other
		// windows.
		return SWT.SHELL_TRIM;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("Alarm Clock");
		super.configureShell(newShell);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Replaces the base OK and Cancel pair with a single OK button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Size hints in dialog-font character units: 100 characters wide and 15 lines high.
		layoutData.widthHint = convertWidthInCharsToPixels(100);
		layoutData.heightHint = convertHeightInCharsToPixels(15);
		result.setLayoutData(layoutData);
		result.setLayout(new GridLayout(1, false));

		fBook = new PageBook(result, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		fBook.setLayoutData(layout);
		fBook.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// createResetPage also creates fAlarmInLabel, which the timer below uses, so both pages
		// must be built before timerExec is called.
		fSetPage = createSetPage(fBook);
		fResetPage = createResetPage(fBook);

		// The first page shown depends on whether the manager holds an alarm.
		if (fAlarmManager.getAlarm() == null) {
			fBook.showPage(fSetPage);
		} else {
			fBook.showPage(fResetPage);
		}

		fUpdateRunnable = new Runnable() {

			@Override
			public void run() {
				// Ends the loop once the dialog closes; without this check, setText would throw on
				// the disposed widget.
				if (fAlarmInLabel.isDisposed()) return;

				fAlarmInLabel.setText(getAlarmInText());
				// Relayout because the label's width changes as the digits change.
				fResetPage.layout();
				// Rescheduling on each run gives a tick about once per second, always on the UI
				// thread.
				fAlarmInLabel.getDisplay().timerExec(1000, fUpdateRunnable);
			}
		};
		fAlarmInLabel.getDisplay().timerExec(1000, fUpdateRunnable);

		return result;
	}

	private Composite createSetPage(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));
		// Green marks the no-alarm page; the nested widgets copy this background one by one.
		composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_GREEN));

		Composite wrap = new Composite(composite, SWT.NONE);
		wrap.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		wrap.setLayout(new GridLayout(1, false));
		wrap.setBackground(composite.getBackground());

		Label label = new Label(wrap, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		label.setText("Alarm is not set!");
		label.setFont(getFont());
		label.setBackground(composite.getBackground());

		Button button = new Button(wrap, SWT.PUSH);
		button.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		button.setText("Set Alarm...");
		button.setBackground(composite.getBackground());
		layoutButton(button);

		button.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				SetAlarmClockDialog dialog = new SetAlarmClockDialog(getShell(), AlarmclockPlugin .getDefault()
						.getAlarmManager().getAlarm());
				AlarmclockPlugin.getDefault().getAlarmManager().resetAlarm();
				// On OK, a new Alarm is built from the chosen song's id and time, the countdown
				// text is filled and the red page is shown.
				if (dialog.open() == IDialogConstants.OK_ID) {
					AlarmclockPlugin.getDefault().getAlarmManager() //
							.setAlarm(new Alarm(dialog.getSong().getId(), dialog.getNextAlarmTime()));
					fAlarmInLabel.setText(getAlarmInText());
					fResetPage.layout();
					fBook.showPage(fResetPage);
				}
			}
		});

		return composite;
	}

	private Composite createResetPage(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));
		composite.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));

		Composite wrap = new Composite(composite, SWT.NONE);
		wrap.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		wrap.setLayout(new GridLayout(1, false));
		wrap.setBackground(composite.getBackground());

		Label label = new Label(wrap, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		label.setText("Alarm in:");
		label.setFont(getFont());
		label.setBackground(composite.getBackground());

		// time
		fAlarmInLabel = new Label(wrap, SWT.NONE);
		fAlarmInLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		fAlarmInLabel.setFont(getFont());
		// Filled at once so the countdown appears before the first timer tick.
		fAlarmInLabel.setText(getAlarmInText());
		fAlarmInLabel.setBackground(composite.getBackground());

		Composite buttonBar = new Composite(wrap, SWT.NONE);
		buttonBar.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		buttonBar.setLayout(new GridLayout(2, false));
		buttonBar.setBackground(composite.getBackground());

		Button resetButton = new Button(buttonBar, SWT.PUSH);
		resetButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		resetButton.setText("Stop Alarm");
		resetButton.setBackground(composite.getBackground());
		resetButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Cancels the pending job and shows the green page; the timer keeps ticking and
				// writes an empty string while no alarm exists.
				AlarmclockPlugin.getDefault().getAlarmManager().resetAlarm();
				fBook.showPage(fSetPage);
			}
		});
		layoutButton(resetButton);

		Button setButton = new Button(buttonBar, SWT.PUSH);
		setButton.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		setButton.setText("Change Alarm...");
		setButton.setBackground(composite.getBackground());
		setButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				AlarmManager manager = AlarmclockPlugin.getDefault().getAlarmManager();
				SetAlarmClockDialog dialog = new SetAlarmClockDialog(getShell(), manager.getAlarm());
				// The old job is cancelled only after OK, so closing the dialog any other way
				// keeps the current alarm; reset comes before set so that only one job stays
				// scheduled.
				if (dialog.open() == IDialogConstants.OK_ID) {
					manager.resetAlarm();
					manager.setAlarm(new Alarm(dialog.getSong().getId(), dialog.getNextAlarmTime()));
					fAlarmInLabel.setText(getAlarmInText());
				}
			}
		});
		layoutButton(setButton);

		return composite;
	}

	/**
	 * Splits the remaining milliseconds into whole hours, minutes and seconds using integer
	 * division; hours are not wrapped at a day. Example: 3,725,000 ms gives 1 hour (3,600,000),
	 * then 125,000 gives 2 minutes, then 5,000 gives 5 seconds.
	 */
	private String getAlarmInText() {
		Alarm alarm = AlarmclockPlugin.getDefault().getAlarmManager().getAlarm();
		if (alarm == null) return "";

		long diff = alarm.getNextAlarmTime().getTimeInMillis() // set time
		- Calendar.getInstance().getTimeInMillis(); // now
		int hours = (int) (diff / (1000 * 60 * 60));
		diff -= hours * 1000 * 60 * 60;
		int minutes = (int) (diff / (1000 * 60));
		diff -= minutes * 1000 * 60;
		int sec = (int) (diff / 1000);

		return new StringBuilder(String.valueOf(hours)).append(" hours ") //
				.append(minutes).append(" minutes ") //
				.append(sec).append(" seconds").toString();
	}

	/**
	 * Banner font at twice its height; each call allocates a new Font, disposed with the dialog.
	 */
	private Font getFont() {
		Font bannerFont = JFaceResources.getBannerFont();
		FontData fd = bannerFont.getFontData()[0];
		fd.setHeight(fd.getHeight() * 2);
		Font font = new Font(bannerFont.getDevice(), fd);
		getShell().addDisposeListener(e -> font.dispose());
		return font;
	}

	/**
	 * Sets the width to the label length plus six average characters, e.g. Set Alarm... with 12
	 * characters gets 18; the button must already carry GridData.
	 */
	private void layoutButton(Button button) {
		((GridData) button.getLayoutData()).widthHint = convertWidthInCharsToPixels(button.getText().length() + 6);
	}

}
