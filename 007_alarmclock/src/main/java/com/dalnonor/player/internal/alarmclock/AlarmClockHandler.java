package com.dalnonor.player.internal.alarmclock;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Opens the {@link AlarmClockDialog} from the Controls menu.
 */
public class AlarmClockHandler extends AbstractHandler {

	public Object execute(ExecutionEvent event) {
		new AlarmClockDialog(HandlerUtil.getActiveShell(event)).open();
		return null;
	}

}
