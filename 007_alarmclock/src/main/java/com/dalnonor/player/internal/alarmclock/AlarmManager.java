/*
 * Holds at most one AlarmJob. Setting an alarm builds a new job, which schedules itself. Resetting
 * cancels the held job and clears it.
 */
package com.dalnonor.player.internal.alarmclock;

import com.dalnonor.player.ui.EvolutionPlayerUI;

public class AlarmManager {

	private AlarmJob fAlarmJob;

	public synchronized void setAlarm(Alarm alarm) {
		fAlarmJob = new AlarmJob(alarm, EvolutionPlayerUI.getMusicPlayerController());
	}

	public Alarm getAlarm() {
		if (fAlarmJob == null) return null;

		return fAlarmJob.getAlarm();
	}

	public synchronized void resetAlarm() {
		if (fAlarmJob == null) return;

		fAlarmJob.cancel();
		fAlarmJob = null;
	}

}
