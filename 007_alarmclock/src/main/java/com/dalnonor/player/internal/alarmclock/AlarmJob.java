/*
 * Fires one alarm. The constructor schedules the job with a delay equal to the time left. At run
 * time the job starts the song and opens AlarmDialog on the UI thread. Because isRepeat always
 * returns true, each run hands the manager the same alarm one day later, which creates the next
 * job.
 */
package com.dalnonor.player.internal.alarmclock;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.ui.musicplayer.IMusicPlayerController;

import java.util.Calendar;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class AlarmJob extends Job {

	private final IMusicPlayerController fContoller;
	private final Alarm fAlarm;

	public AlarmJob(Alarm alarm, IMusicPlayerController contoller) {
		super("Alarm Clock");
		fAlarm = alarm;
		fContoller = contoller;
		setSystem(true);
		// E.g. an alarm at 07:00 with now at 06:30 gives a delay of 1,800,000 ms.
		schedule(alarm.getNextAlarmTime().getTimeInMillis() // set time
				- Calendar.getInstance().getTimeInMillis()); // now
	}

	public Alarm getAlarm() {
		return fAlarm;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		LocalMediaInfo song = fAlarm.getSong();
		// Falls back to the next track when the song is missing from the library or isn't local.
		if (song == null) {
			fContoller.next();
		} else {
			fContoller.play(song);
		}

		Display display = PlatformUI.getWorkbench().getDisplay();
		// Dialogs need the UI thread; asyncExec queues it without blocking this job.
		display.asyncExec(new Runnable() {

			@Override
			public void run() {
				AlarmDialog dialog = new AlarmDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell());
				dialog.open();
			}
		});
		if (fAlarm.isRepeat()) {
			AlarmclockPlugin.getDefault().getAlarmManager().setAlarm(fAlarm.getNextAlarm());
		} else {
			AlarmclockPlugin.getDefault().getAlarmManager().resetAlarm();
		}
		return Status.OK_STATUS;
	}

}
