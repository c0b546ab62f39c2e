/*
 * Runs code on the workbench's SWT display. It silently drops the runnable once the display is
 * disposed, for example during shutdown; asyncExec queues the runnable and returns, while syncExec
 * waits until it has run.
 */
package com.dalnonor.player.internal.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class DisplayUtils {

	public static Display getDisplay() {
		return PlatformUI.getWorkbench().getDisplay();
	}
	
	public static void asyncExec(Runnable runnable) {
		Display display = getDisplay();
		if (display.isDisposed()) {
			return;
		}
		
		display.asyncExec(runnable);
	}
	
	public static void syncExec(Runnable runnable) {
		Display display = getDisplay();
		if (display.isDisposed()) {
			return;
		}
		
		display.syncExec(runnable);
	}
}
