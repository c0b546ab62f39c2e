/*
 * Reads and writes the Melrobex account and auto-download settings in the com.melrobex.core
 * preference node. Getters use the instance scope when it holds the key and otherwise fall back to
 * the default scope, whose values initializeDefaultPreferences sets. Setters write the instance
 * scope and flush it at once.
 */
package com.melrobex.internal.core;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class MelrobexPreferences extends AbstractPreferenceInitializer {

	private static final String PASSWORD = "com.melrobex.password";

	private static final String USER_NAME = "com.melrobex.userName";

	public static final String AUTO_DOWNLOAD = "com.melrobex.autoDownload";

	/**
	 * The preference ID is also the key, so any boolean under the core node can be queried; an
	 * unset one reads false.
	 */
	public static boolean isEnabled(String preferenceId) {
		return getPreference(preferenceId).getBoolean(preferenceId, false);
	}

	public static String getUserName() {
		// The empty default matters to MagnatunesUtil.createDownload, which keeps the stored URL
		// unchanged when the user name is empty.
		return getPreference(USER_NAME).get(USER_NAME, "");
	}

	public static String getPassword() {
		return getPreference(PASSWORD).get(PASSWORD, "");
	}

	public static void setEnabled(String preferenceId, boolean value) {
		new InstanceScope().getNode("com.melrobex.core").putBoolean(
				preferenceId, value);
		try {
			// Flushing persists the change right away; a BackingStoreException is only logged, so
			// the caller is not told.
			new InstanceScope().getNode("com.melrobex.core").flush();
		} catch (BackingStoreException e) {
			MelrobexCorePlugin.log(e);
		}
	}

	public static void setUserName(String userName) {
		new InstanceScope().getNode("com.melrobex.core").put(USER_NAME,
				userName);
		try {
			new InstanceScope().getNode("com.melrobex.core").flush();
		} catch (BackingStoreException e) {
			MelrobexCorePlugin.log(e);
		}
	}

	public static void setPassword(String password) {
		new InstanceScope().getNode("com.melrobex.core").put(PASSWORD,
				password);
		try {
			new InstanceScope().getNode("com.melrobex.core").flush();
		} catch (BackingStoreException e) {
			MelrobexCorePlugin.log(e);
		}
	}

	@Override
	public void initializeDefaultPreferences() {
		IEclipsePreferences preference = new DefaultScope()
				.getNode("com.melrobex.core");
		preference.putBoolean(AUTO_DOWNLOAD, false);
		preference.put(USER_NAME, "");
		preference.put(PASSWORD, "");
	}

	private static IEclipsePreferences getPreference(String preferenceId) {
		IEclipsePreferences preferences = new InstanceScope()
				.getNode("com.melrobex.core");
		// The check is made per key, so each setting falls back on its own: a user name saved in
		// the instance scope does not hide the default password.
		if (preferences != null && preferences.get(preferenceId, null) != null) {
			return preferences;
		}

		preferences = new DefaultScope().getNode("com.melrobex.core");
		return preferences;
	}
}
