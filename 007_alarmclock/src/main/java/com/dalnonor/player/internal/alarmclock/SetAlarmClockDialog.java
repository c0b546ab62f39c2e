/*
 * A JFace tray dialog in which the user picks a time of day and a song for an alarm, while it
 * shows the current time and a live countdown to the alarm. createDialogArea builds four labelled
 * rows, gives their captions one width, and then starts a self-rescheduling one-second timer that
 * refreshes the clock and the countdown. getAlarmInTime formats the countdown and also stores the
 * resolved alarm Calendar that getNextAlarmTime returns. OK stays disabled until a song exists,
 * either from the initial alarm or from the selection dialog. Pressing OK or Cancel clears
 * fUpdateRunnable, which ends the timer chain.
 */
package com.dalnonor.player.internal.alarmclock;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.ui.EvolutionPlayerUI;
import com.dalnonor.player.ui.dialogs.IFilteredSelectionDialog;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SetAlarmClockDialog extends TrayDialog {

	private Label fTimeLabel;
	private Runnable fUpdateRunnable;
	private Label fCurrentTimeLabel;
	private Label fAlarmTimeLabel;
	private DateTime fDateTime;
	private Label fAlarmIn;
	private Text fSongLabel;
	private LocalMediaInfo fSong;
	private Calendar fAlarmTime;
	private Calendar fInitTime;
	private Label fAlarmInLabel;
	private Label fAlarmSongLabel;
	
	/**
	 * A null initAlarm leaves fInitTime and fSong null, so the picker keeps its own starting value
	 * and OK starts disabled.
	 */
	public SetAlarmClockDialog(Shell shell, Alarm initAlarm) {
		super(shell);
		if(initAlarm != null) {
			fInitTime = initAlarm.getNextAlarmTime();
			fSong = initAlarm.getSong();
		}
	}

	
	/**
	 * Holds whatever the latest getAlarmInTime call stored. It is null only before the dialog area
	 * is built. After Cancel it still holds the value from the last tick.
	 */
	public Calendar getNextAlarmTime() {
		return fAlarmTime;
	}
	
	public LocalMediaInfo getSong() {
		return fSong;
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Set Alarm Clock");
	}
	
	@Override
	protected void okPressed() {
		// Takes the picker's time as it is now, not as of the last refresh tick.
		getAlarmInTime();
		super.okPressed();
		// The runnable is cleared after closing, so any tick already queued returns at its first
		// check and does not reschedule itself.
		fUpdateRunnable = null;
	}
	
	@Override
	protected void cancelPressed() {
		super.cancelPressed();
		fUpdateRunnable = null;
	}
	protected Control createDialogArea(Composite parent) {
		
		Composite result = new Composite(parent, SWT.NONE);
		result.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		result.setLayout(new GridLayout(1, false));
		
		createCurrentTime(result);
		createTimeSetter(result);
		createAlarmIn(result);
		createSongSelection(result);
		alignLabels();
		// Refreshes the clock labels every second until the dialog is closed
		fUpdateRunnable = new Runnable() {
			
			@Override
			public void run() {
				// A tick can fire after the dialog has closed, so both the cleared runnable and a
				// disposed label end the chain.
				if(fUpdateRunnable == null || fTimeLabel.isDisposed()) return;
				
				fTimeLabel.setText(getCurrentTime());
				fAlarmIn.setText(getAlarmInTime());
				
				if(fUpdateRunnable == null) return;
				// Each run queues the next one, which keeps a one-second refresh going without a
				// separate thread.
				getShell().getDisplay().timerExec(1000, fUpdateRunnable);
			}
		};
		
		getShell().getDisplay().timerExec(1000, fUpdateRunnable);
		
		return result;
		
	}
	
	@Override
	protected Control createButtonBar(Composite parent) {
		Control result = super.createButtonBar(parent);
		
		// JFace builds the button bar after the dialog area, so fSong already reflects the initial
		// alarm here.
		getButton(Dialog.OK).setEnabled(this.fSong != null);
		
		return result;
	}
	
	private void createSongSelection(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		composite.setLayout(new GridLayout(3, false));
		
		fAlarmSongLabel = new Label(composite, SWT.NONE);
		fAlarmSongLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		fAlarmSongLabel.setText("Alarm Song: ");
		
		fSongLabel = new Text(composite, SWT.LEFT | SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		GridData layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.widthHint = convertWidthInCharsToPixels(50);
		fSongLabel.setLayoutData(layoutData);
		fSongLabel.setText(fSong == null ? "" : fSong.getSongName() + " - " + fSong.getArtistName());
		
		Button songSelectionButton = new Button(composite, SWT.PUSH);
		layoutData = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		layoutData.widthHint = convertWidthInCharsToPixels(15);
		songSelectionButton.setLayoutData(layoutData);
		songSelectionButton.setText("Select...");
		songSelectionButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				IFilteredSelectionDialog<LocalMediaInfo> dialog = EvolutionPlayerUI.createSongSelectionDialog(e.display.getActiveShell(), false);
				List<LocalMediaInfo> result = dialog.openDialog();
				
				// A null or empty result, as from a cancelled selection, leaves the song and the
				// OK state unchanged. Only the first selected song is used.
				if(result != null && !result.isEmpty()) {
					getButton(Dialog.OK).setEnabled(true);
					fSong = result.get(0);				
					fSongLabel.setText(fSong.getSongName() + " - " + fSong.getArtistName());
				}
			}
		});
		
	}
	
	private void createCurrentTime(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		composite.setLayout(new GridLayout(2, false));
		
		fCurrentTimeLabel = new Label(composite, SWT.NONE);
		fCurrentTimeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		fCurrentTimeLabel.setText("Current Time: ");
		
		fTimeLabel = new Label(composite, SWT.NONE);
		fTimeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fTimeLabel.setText(getCurrentTime());
	}
	
	private void createTimeSetter(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(2, false));
		
		fAlarmTimeLabel = new Label(composite, SWT.NONE);
		fAlarmTimeLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		fAlarmTimeLabel.setText("Alarm Time: ");
		
		// The widget edits only hours, minutes and seconds. getAlarmInTime chooses whether the
		// date is today or tomorrow.
		fDateTime = new DateTime(composite, SWT.TIME | SWT.LONG);
		fDateTime.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, true, false));
		
		if(fInitTime != null) {
			// HOUR_OF_DAY is 0 to 23, which matches the 24-hour range that setHours takes.
			fDateTime.setHours(fInitTime.get(Calendar.HOUR_OF_DAY));
			fDateTime.setMinutes(fInitTime.get(Calendar.MINUTE));
			fDateTime.setSeconds(fInitTime.get(Calendar.SECOND));
		}
	}
	
	private void createAlarmIn(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		composite.setLayout(new GridLayout(2, false));
		
		fAlarmInLabel = new Label(composite, SWT.NONE);
		fAlarmInLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
		fAlarmInLabel.setText("Alarm In: ");
		
		fAlarmIn = new Label(composite, SWT.NONE);
		fAlarmIn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// getAlarmInTime reads fDateTime, so createTimeSetter must run before this method in
		// createDialogArea.
		fAlarmIn.setText(getAlarmInTime());
	}
	
	private void alignLabels() {
		
		// The caption labels sit in four separate composites. Giving each one the widest caption's
		// width plus 20 pixels makes the value columns line up. This only works after all four
		// rows exist.
		int width = fAlarmInLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
		width = Math.max(fAlarmTimeLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, width);
		width = Math.max(fCurrentTimeLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, width);
		width = Math.max(fAlarmSongLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, width);
		
		width += 20;
		
		((GridData) fAlarmInLabel.getLayoutData()).widthHint = width;
		((GridData) fAlarmTimeLabel.getLayoutData()).widthHint = width;
		((GridData) fCurrentTimeLabel.getLayoutData()).widthHint = width;
		((GridData) fAlarmSongLabel.getLayoutData()).widthHint = width;
		
	}
	
	private String getCurrentTime() {
		// The current time is formatted in the default locale each time it is called, so the label
		// follows the system clock on every tick.
		DateFormat instance = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.getDefault());
		Date date = new Date(System.currentTimeMillis()); 
		return instance.format(date);
	}
	
	private String getAlarmInTime() {
		
		// This also stores fAlarmTime, so getNextAlarmTime returns the value from the latest
		// refresh. It is recomputed at creation, on every tick and when OK is pressed.
		fAlarmTime = Calendar.getInstance();
		fAlarmTime.set(Calendar.HOUR_OF_DAY, fDateTime.getHours());
		fAlarmTime.set(Calendar.MINUTE, fDateTime.getMinutes());
		fAlarmTime.set(Calendar.SECOND, fDateTime.getSeconds());
		
		
		// A time that has already passed today moves to tomorrow. Example: at 22:00:00 a picker
		// value of 07:30:00 is earlier, so the alarm becomes tomorrow at 07:30:00, about 9 h 30
		// min away.
		if(Calendar.getInstance().compareTo(fAlarmTime) > 0) {
			fAlarmTime.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		long diff = fAlarmTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
		
		// Splits the milliseconds by integer division. Example: 5,025,000 ms gives 1 hour, then
		// 1,425,000 ms remain, giving 23 minutes, then 45,000 ms remain, giving 45 seconds, so the
		// text is "1 hours 23 minutes 45 seconds". Leftover milliseconds are dropped.
		int hours = (int) (diff / (1000 * 60 * 60));
		diff = diff - hours * 1000 * 60 * 60;
		int minutes = (int) (diff / (1000 * 60));
		diff = diff - minutes * 1000 * 60;
		int sec = (int) (diff / 1000);
		
		return hours + " hours " + minutes + " minutes " + sec + " seconds";
		
	}

}
