/*
 * Stores boolean Jamendo settings in the preference node "com.dalnonor.player.jamendo". The
 * initializer writes defaults to the default scope, set writes user values to the instance scope,
 * and isEnabled reads the instance value when one exists and the default otherwise.
 */
package com.dalnonor.player.internal.jamendo.preferences;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public class JamendoPreferences extends AbstractPreferenceInitializer {

	/**
	 * Jamendo preference constants
	 */
	public static enum JamendoPreference {

		/**
		 * Each constant carries the key under which its value is stored in both scopes.
		 */
		AUTO_DOWNLOAD ("com.dalnonor.player.jamendo.autoDownload");		 //$NON-NLS-1$

		private final String fKey;

		private JamendoPreference(final String key) {
			fKey = key;
		}

		private String getKey() {
			return fKey;
		}
	}

	


	/**
	 * Default constructor
	 */
	public JamendoPreferences() {}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#
	 * initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {

		// Defaults go to the default scope, so they never overwrite a value the user has saved in
		// the instance scope.
		final IEclipsePreferences defaultPreferences = new DefaultScope().getNode("com.dalnonor.player.jamendo"); //$NON-NLS-1$

		// With false as the default, auto download stays off until the user enables it.
		defaultPreferences.putBoolean(JamendoPreference.AUTO_DOWNLOAD.getKey(), false);

	}

	public static boolean isEnabled(JamendoPreference preference) {
		// The fallback of false applies only when neither scope holds the key.
		return getPreference(preference.getKey()).getBoolean(preference.getKey(), false);
	}

	public static void set(JamendoPreference preference, boolean enabled) {
		final IEclipsePreferences prefs = new InstanceScope().getNode("com.dalnonor.player.jamendo"); //$NON-NLS-1$
		prefs.putBoolean(preference.getKey(), enabled);
	}
	
	/**
	 * Returns the instance node only when it already has a value for the key. Otherwise it returns
	 * the default node, so an unset key reads the initializer's default.
	 */
	private static IEclipsePreferences getPreference(final String key) {
		final IEclipsePreferences instance = new InstanceScope().getNode("com.dalnonor.player.jamendo"); //$NON-NLS-1$
		if (instance == null || instance.get(key, null) == null) {
			return new DefaultScope().getNode("com.dalnonor.player.jamendo"); //$NON-NLS-1$
		}
		return instance;
	}
}
