/*
 * Debug tracing switched by Eclipse debug options. The master option PLUGIN_ID/debug and each
 * named option PLUGIN_ID/debug/name are read once, when the class or the TraceOption is created. A
 * message prints only when the master flag is true and, for a named trace, its own option is true
 * as well. Output goes to standard output, stamped with date, time and the option name, or GLOBAL.
 */
package com.dalnonor.player.internal.core;

import java.text.MessageFormat;
import java.util.Date;

import org.eclipse.core.runtime.Platform;

public class Trace {
	private static final String DEBUG_TAG = CorePlugin.PLUGIN_ID + "/debug";
	private static final String TAG_PREFIX = DEBUG_TAG + "/";
	
	public static class TraceOption {
		private final String fOptionName;
		private final boolean fEnabled;
		
		public TraceOption(String optionName) {
			this.fOptionName = optionName;
			// Boolean.valueOf treats a missing option (null), or any text other than true in any
			// letter case, as false.
			this.fEnabled = Boolean.valueOf(Platform.getDebugOption(TAG_PREFIX + optionName));
		}
		
		private String getOptionName() {
			return fOptionName;
		}

		private boolean isEnabled() {
			return fEnabled;
		}
	}
	
	private static final boolean DEBUG = Boolean.valueOf( Platform.getDebugOption(DEBUG_TAG) );

	public static final TraceOption DOWNLOADS = new TraceOption("downloads"); 
	public static final TraceOption UPLOADS = new TraceOption("uploads"); 
	public static final TraceOption DOWNLOAD_FOLDER = new TraceOption("downloadFolder"); 
	public static final TraceOption TRACE_BAD_CLIENTS = new TraceOption("badClients");
	public static final TraceOption LIBRARY = new TraceOption("library");
	public static final TraceOption TRACE_CONNECTIONS = new TraceOption("connections");
	public static final TraceOption TRACE_PLAY_LIST = new TraceOption("playList");
	public static final TraceOption TRACE_CONNECTOR = new TraceOption("connector");
	
	public static boolean tracingEnabled() {
		return DEBUG;
	}
	
	public static void trace(String message) {
		if (!tracingEnabled()) return;
		trace(message, "GLOBAL");
	}
	
	public static boolean tracingEnabled(TraceOption option) {
		if (DEBUG && option.isEnabled()) return true;
		return false;
	}

	public static void trace(TraceOption option, String message) {
		if (!tracingEnabled(option)) return;
		trace(message, option.getOptionName());
	}
	
	private static void trace(String message, String traceName) {
		// The one Date argument fills both the date field and the time field of the stamp.
		System.out.println(MessageFormat.format("[{0,date,yyyy-MM-dd} {0,time,HH:mm:ss}] {1}: {2}", new Date(), traceName,  message));
	}

	public static void trace(TraceOption option, Exception e) {
		if (!tracingEnabled(option)) return;
		// Only the exception's localized message is printed, not its stack trace; a null message
		// prints as the word null.
		trace(e.getLocalizedMessage(), option.getOptionName());
	}
}
