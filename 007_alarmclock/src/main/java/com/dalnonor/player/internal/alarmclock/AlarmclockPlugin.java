/*
 * Plug-in activator that owns the shared AlarmManager and carries the alarm across restarts
 * through the preference store. On start it reloads a saved alarm, moving its time forward by
 * whole days until the time is in the future. On stop it saves whether an alarm is set, its time
 * in milliseconds, and an int derived from its song id. Both steps run inside SafeRunner, so
 * exceptions are logged instead of being thrown out of start or stop.
 */
package com.dalnonor.player.internal.alarmclock;

import com.dalnonor.player.core.media.MediaId;

import java.util.Calendar;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class AlarmclockPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.dalnonor.player.alarmclock";

	private static AlarmclockPlugin plugin;
	private AlarmManager fAlarmManager;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		SafeRunner.run(new ISafeRunnable() {

			public void run() throws Exception {
				// A missing key means nothing was ever saved; false means no alarm was pending at
				// the last stop.
				if (!getPreferenceStore().contains("alarmSet")) return;
				if (!getPreferenceStore().getBoolean("alarmSet")) return;

				long nextAlarm = getPluginPreferences().getLong("nextAlarm");
				int songHash = getPluginPreferences().getInt("alarmSong");

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(nextAlarm);

				// Example: saved Monday 07:00 with now Thursday 12:00 steps through Tuesday,
				// Wednesday and Thursday 07:00, none later than now, and stops at Friday 07:00.
				while (calendar.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis()) {
					calendar.add(Calendar.DATE, 1);
				}
				Alarm alarm = new Alarm(new MediaId(songHash), calendar);

				getAlarmManager().setAlarm(alarm);
			}

			public void handleException(Throwable exception) {
				log(exception);
			}
		});
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		SafeRunner.run(new ISafeRunnable() {

			public void run() throws Exception {
				Alarm alarm = getAlarmManager().getAlarm();
				if (alarm != null) {
					getPreferenceStore().setValue("alarmSet", true);

					long nextAlarm = alarm.getNextAlarmTime().getTimeInMillis();
					getPreferenceStore().setValue("nextAlarm", nextAlarm);

					int songHash = alarm.getSong().getId().hashCode();
					getPreferenceStore().setValue("alarmSong", songHash);
				} else {
					getPreferenceStore().setValue("alarmSet", false);
				}
			}

			public void handleException(Throwable exception) {
				log(exception);
			}
		});
		// Cleared only after saving, because log reaches the plug-in log through getDefault.
		plugin = null;
		super.stop(context);
	}

	public static AlarmclockPlugin getDefault() {
		return plugin;
	}

	/**
	 * Created lazily on first call; synchronized so that concurrent callers get one shared
	 * instance.
	 */
	public synchronized AlarmManager getAlarmManager() {
		if (fAlarmManager == null) {
			fAlarmManager = new AlarmManager();
		}
		return fAlarmManager;
	}

	public static void log(Throwable exception) {
		getDefault().getLog().log(
				new Status(IStatus.ERROR, PLUGIN_ID, exception.getLocalizedMessage(), exception));
	}
}
