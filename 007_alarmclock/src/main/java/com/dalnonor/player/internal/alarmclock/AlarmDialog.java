/*
 * Pops up when an alarm fires, with a red layout offering snooze and stop. Snooze stops playback
 * and schedules a background job ten minutes later. That job plays the alarm's song again, or
 * skips to the next track when the song isn't found, then re-enables the button on the UI thread.
 * Stop halts playback and cancels any pending snooze job. The alarm is read from the shared
 * AlarmManager when the dialog is constructed.
 */
package com.dalnonor.player.internal.alarmclock;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.ui.EvolutionPlayerUI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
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
import org.eclipse.ui.PlatformUI;

public class AlarmDialog extends TrayDialog {

	private final Alarm fAlarm;
	/**
	 * Most recent snooze job, kept so that Stop can cancel it.
	 */
	private Job fSnoozeJob;

	public AlarmDialog(Shell shell) {
		super(shell);
		// Read once at construction; each snooze replays this alarm's song.
		fAlarm = AlarmclockPlugin.getDefault().getAlarmManager().getAlarm();
	}

	@Override
	protected int getShellStyle() {
		return SWT.SHELL_TRIM;
	}

	@Override
	protected void configureShell(Shell newShell) {
		newShell.setText("Alarm!!!!!");
		super.configureShell(newShell);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		result.setLayout(new GridLayout(1, false));
		result.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		// INHERIT_FORCE makes every child draw on the red background without setting it on each
		// one.
		result.setBackgroundMode(SWT.INHERIT_FORCE);

		Label label = new Label(result, SWT.NONE);
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		label.setText("!!!ALARM!!!");
		label.setFont(getFont());

		final Button snooze = new Button(result, SWT.PUSH);
		snooze.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		snooze.setText("Snooze (10 minutes)");
		snooze.setFont(getFont());
		snooze.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Playback stops right away, and the disabled button keeps a second snooze from
				// being queued while one waits.
				EvolutionPlayerUI.getMusicPlayerController().stop();
				snooze.setEnabled(false);
				fSnoozeJob = new Job("Snooze Alarm") {

					@Override
					protected IStatus run(IProgressMonitor monitor) {
						LocalMediaInfo song = fAlarm.getSong();
						if (song == null) {
							EvolutionPlayerUI.getMusicPlayerController().next();
						} else {
							EvolutionPlayerUI.getMusicPlayerController().play(song);
						}
						// The job runs off the UI thread, so widget access is posted through
						// asyncExec; the dispose check covers a dialog closed during the wait.
						PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

							@Override
							public void run() {
								if (snooze.isDisposed()) return;
								snooze.setEnabled(true);
							}
						});
						return Status.OK_STATUS;
					}
				};
				fSnoozeJob.setSystem(true);
				// Delay in milliseconds: 10 * 60 * 1000 = 600,000, which is ten minutes.
				fSnoozeJob.schedule(10 * 60 * 1000);
			}
		});

		Button stop = new Button(result, SWT.PUSH);
		stop.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		stop.setText("Stop!");
		stop.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				EvolutionPlayerUI.getMusicPlayerController().stop();
				// Null when no snooze was scheduled or it was already cancelled.
				if (fSnoozeJob != null) {
					fSnoozeJob.cancel();
					fSnoozeJob = null;
				}
			}
		});
		layoutButton(stop);

		return result;
	}

	/**
	 * Doubles the banner font's height, e.g. 10 points becomes 20; every call creates a separate
	 * Font.
	 */
	private Font getFont() {
		Font bannerFont = JFaceResources.getBannerFont();
		FontData fd = bannerFont.getFontData()[0];
		fd.setHeight(fd.getHeight() * 2);
		// Disposed with the dialog.
		Font font = new Font(bannerFont.getDevice(), fd);
		getShell().addDisposeListener(e -> font.dispose());
		return font;
	}

	/**
	 * Width is the label length plus six average characters, so Stop! gets 11.
	 */
	private void layoutButton(Button button) {
		((GridData) button.getLayoutData()).widthHint = convertWidthInCharsToPixels(button.getText().length() + 6);
	}

}
