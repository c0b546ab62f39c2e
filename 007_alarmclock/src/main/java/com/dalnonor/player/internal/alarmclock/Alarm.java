/*
 * Holds a song identifier and the calendar time the alarm next fires. The song is looked up in the
 * player library on each call. The follow-up alarm keeps the song and moves the time one day
 * ahead.
 */
package com.dalnonor.player.internal.alarmclock;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;

import java.util.Calendar;

public class Alarm {

	private final MediaId fSongId;
	private final Calendar fNextAlarmTime;

	public Alarm(MediaId songId, Calendar nextAlarmTime) {
		fSongId = songId;
		fNextAlarmTime = nextAlarmTime;
	}

	public Calendar getNextAlarmTime() {
		return fNextAlarmTime;
	}

	/**
	 * Returns null when the library has no local entry for the id; instanceof is also false for a
	 * null result.
	 */
	public LocalMediaInfo getSong() {
		MediaInfo result = EvolutionPlayerCore.getLibrary().getMedia(fSongId);
		if (!(result instanceof LocalMediaInfo)) return null;

		return (LocalMediaInfo) result;
	}

	public boolean isRepeat() {
		return true;
	}

	public Alarm getNextAlarm() {
		// The time is cloned before adding, so this alarm's time is left as it is, e.g. Monday
		// 07:00 gives Tuesday 07:00.
		Calendar nextAlarmTime = (Calendar) fNextAlarmTime.clone();
		nextAlarmTime.add(Calendar.DATE, 1);
		return new Alarm(fSongId, nextAlarmTime);
	}

}
