package com.dalnonor.player.internal.alarmclock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.ui.musicplayer.IMusicPlayerController;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

class AlarmJobTest {

	@Test
	void alarmFiresAtItsTimeAndRepeatsTheNextDay() throws Exception {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MILLISECOND, 500);
		// A song missing from the library: the alarm plays the next song instead.
		Alarm alarm = new Alarm(new MediaId(7), time) {
			@Override
			public LocalMediaInfo getSong() {
				return null;
			}
		};
		List<String> calls = new CopyOnWriteArrayList<String>();
		IMusicPlayerController controller = (IMusicPlayerController) Proxy.newProxyInstance(getClass()
				.getClassLoader(), new Class<?>[] { IMusicPlayerController.class }, (proxy, method, args) -> {
			calls.add(method.getName());
			return null;
		});

		AlarmJob job = new AlarmJob(alarm, controller);
		assertEquals(Job.SLEEPING, job.getState());
		assertTrue(calls.isEmpty());
		// Without a workbench the job ends when it opens AlarmDialog, after starting the music.
		job.join();
		assertTrue(System.currentTimeMillis() >= time.getTimeInMillis());
		assertEquals(List.of("next"), calls);

		long at = time.getTimeInMillis();
		Calendar next = alarm.getNextAlarm().getNextAlarmTime();
		assertEquals(at, alarm.getNextAlarmTime().getTimeInMillis());
		Calendar expected = (Calendar) time.clone();
		expected.add(Calendar.DATE, 1);
		assertEquals(expected, next);
	}

	/** OK within a second of changing the picker sets the alarm to the new time. */
	@Test
	void okTakesTheTimeJustPicked() {
		Shell shell = new Shell(Display.getDefault());
		try {
			SetAlarmClockDialog dialog = new SetAlarmClockDialog(shell, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
			findDateTime(dialog.getShell()).setHours(hour);
			dialog.okPressed();
			assertEquals(hour, dialog.getNextAlarmTime().get(Calendar.HOUR_OF_DAY));
		} finally {
			shell.dispose();
		}
	}

	private static DateTime findDateTime(Composite parent) {
		for (Control child : parent.getChildren()) {
			DateTime found = child instanceof DateTime ? (DateTime) child
					: child instanceof Composite ? findDateTime((Composite) child) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
