/*
 * Implements the workbench early-startup callback with an empty body.
 */
package com.dalnonor.player.internal.alarmclock;

import org.eclipse.ui.IStartup;

public class AlarmClockStartup implements IStartup {

	public void earlyStartup() {
	}

}
