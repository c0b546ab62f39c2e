/*
 * Sets the defaults for the "com.dalnonor.player.ui" preference node and gives static typed access
 * to its values. Every read goes through getPreference, which returns the instance-scope value if
 * one is set and otherwise the default-scope value. Lists are stored as semicolon-joined strings
 * and XML documents as serialized text on top of the string accessors. Only setStringPreferences
 * flushes the node. The other setters only update it in memory.
 */
package com.dalnonor.player.internal.ui.preferences;

import static com.dalnonor.player.internal.ui.preferences.EvolutionPlayerPreferenceConstants.*;

import com.dalnonor.player.internal.core.media.MusicProviderRegistry;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.update.internal.core.UpdateCore;
import org.osgi.service.prefs.BackingStoreException;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Supplies default values and static access to the "com.dalnonor.player.ui" node. Reads prefer
 * the instance scope and fall back to these defaults.
 */
public class EvolutionPlayerPreferencesAccess extends AbstractPreferenceInitializer {
	
	@Override
	@SuppressWarnings("nls")
	public void initializeDefaultPreferences() {
		// Default-scope values are not saved, so each start runs this again and rebuilds them.
		IEclipsePreferences defaultPreferences = new DefaultScope().getNode("com.dalnonor.player.ui");
		
		defaultPreferences.putBoolean(MINIMIZE_TO_TRAY, true);
		defaultPreferences.put(PLAYLIST_DIRECTORY, ".");

		defaultPreferences.put(SHARED_DIRECTORIES, "");
		// Resolved against the working directory; the folder is created if missing and the default
		// holds its absolute path.
		File shared = new File("downloads/");
		if (!shared.exists()) {
			shared.mkdir();
		}
		defaultPreferences.put(SHARED_DIRECTORY, shared.getAbsolutePath());
		
		defaultPreferences.put(START_HOST, "203.0.113.10");
		defaultPreferences.put(START_PORT, "5000");
		
		defaultPreferences.put(START_FILE, "");
		
		defaultPreferences.put(USER_NAME, "Evolution Player User");
		// Ports are stored as strings and read through getIntegerPreference, so "2300" reads back
		// as 2300.
		defaultPreferences.put(DEFAULT_PORT, "2300");
		defaultPreferences.put(DOWNLOAD_PORT, "2301");
		// A new UUID is drawn only while none is stored, and is stored once in the instance scope,
		// so the id stays the same across starts.
		IEclipsePreferences instancePreferences = new InstanceScope().getNode("com.dalnonor.player.ui");
		String userId = instancePreferences.get(USER_ID, null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			instancePreferences.put(USER_ID, userId);
		}
		defaultPreferences.put(USER_ID, userId);
		
		defaultPreferences.put(VOTES, "");
		defaultPreferences.put(KNOWN_NODES, "");
		
		// XML keys default to a document with an empty root, so getXMLPreference has parsable text
		// before anything is stored.
		defaultPreferences.put(
				PLAYED_MEDIAS,
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?><stamps/>");
		defaultPreferences.put(BANNED_ARTISTS, "");
		
		defaultPreferences.put(ALBUM_ARTWORK_DIRECTORY, "./albumArtworks");
		defaultPreferences.put(ALBUM_ARTWORK_CACHE, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><albums/>");
		
		// Boolean defaults are stored as "true"/"false" text, which isEnabled reads back.
		defaultPreferences.put(SHARE, Boolean.TRUE.toString());
		defaultPreferences.put(SHARED_LICENSES, "cc");
		defaultPreferences.put(DOWNLOAD_IN_BACKGROUND, Boolean.FALSE.toString());
		
		defaultPreferences.put(FIRST_START_UP, Boolean.TRUE.toString());
		
		// Joins the ids of default-disabled providers with ';' and no leading separator: ids x and
		// y give "x;y", and none gives "".
		StringBuilder disabledProviders = new StringBuilder();
		for (MusicProviderRegistry.MusicProviderDescription provider  : MusicProviderRegistry.getDefault().getProviders()) {
			if (provider.getDefaultDisabled()) {
				if (disabledProviders.length() > 0) {
					disabledProviders.append(";");
				}
				
				disabledProviders.append(provider.getId());
			}
		}
		
		defaultPreferences.put(DISABLED_MUSIC_PROVIDERS, disabledProviders.toString());
		
		//set the default update site policy to "compatible"
		UpdateCore.getPlugin().getPluginPreferences().setValue("org.eclipse.update.core.updateVersions", "compatible");
	}
	
	
	/**
	 * Parses the stored string as UTF-8 XML; a configuration, encoding, parse or I/O failure is
	 * logged and yields null.
	 */
	public static Document getXMLPreference(String key) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// stored documents never need a DOCTYPE; refuse them to keep external entities out
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			String xml = getStringPreference(key);
			ByteArrayInputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			return builder.parse(stream);
		} catch (ParserConfigurationException e) {
			EvolutionPlayerUIPlugin.log(e);
			return null;
		} catch (UnsupportedEncodingException e) {
			EvolutionPlayerUIPlugin.log(e);
			return null;
		} catch (SAXException e) {
			EvolutionPlayerUIPlugin.log(e);
			return null;
		} catch (IOException e) {
			EvolutionPlayerUIPlugin.log(e);
			return null;
		}
	}
	
	/**
	 * Serializes the document with a default transformer and stores the text in the instance scope
	 * without flushing; on a transformer failure the error is logged and nothing is stored.
	 */
	public static void setXMLPreference(String key, Document document) {
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
			setStringPreference(key, writer.toString());
		} catch (TransformerConfigurationException e) {
			EvolutionPlayerUIPlugin.log(e);
		} catch (TransformerFactoryConfigurationError e) {
			EvolutionPlayerUIPlugin.log(e);
		} catch (TransformerException e) {
			EvolutionPlayerUIPlugin.log(e);
		}
	}
	
	public static boolean isEnabled(String key) {
		String preference = getPreference(key);
		// Boolean.valueOf returns the shared Boolean.TRUE constant, so the identity check holds
		// for "true" in any case; null or any other text gives false.
		if (Boolean.TRUE == Boolean.valueOf(preference)) {
			return true;
		}
		
		return false;
	}
	
	public static void setEnabled(String key, boolean enabled) {
		// putBoolean stores "true" or "false", the text isEnabled reads back.
		new InstanceScope().getNode("com.dalnonor.player.ui").putBoolean(key, enabled);
	}
	
	public static String getStringPreference(String key) {
		return getPreference(key);
	}
	
	@SuppressWarnings("nls")
	public static String[] getStringPreferences(String key) {
		String preference = getPreference(key);
		// An empty string gives an empty array rather than [""]; split also drops trailing
		// empties, so "a;b;" gives ["a","b"].
		if (preference.length() == 0) {
			return new String[0];
		}
		return preference.split(";");
	}
	
	public static int getIntegerPreference(String key) {
		// A missing or non-numeric value throws IllegalArgumentException; "5000" gives 5000.
		String string = getStringPreference(key);
		if (string == null) {
			throw new IllegalArgumentException();
		}
		try {
			return Integer.parseInt(string);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException();
		}
	}
	
	@SuppressWarnings("nls")
	private static String getPreference(String key) {
		// The instance value wins; if the instance scope has none, the default is used, and the
		// result is null when neither scope has the key.
		IEclipsePreferences instance = new InstanceScope().getNode("com.dalnonor.player.ui");
		if (instance != null) {
			String result = instance.get(key, null);
			if (result != null) {
				return result;
			}
		}
		
		return new DefaultScope().getNode("com.dalnonor.player.ui").get(key, null);
	}
	
	@SuppressWarnings("nls")
	public static void setStringPreferences(String key, String[] value) {
		IEclipsePreferences instance = new InstanceScope().getNode("com.dalnonor.player.ui");
		// Joins the elements with ';', e.g. ["a","b"] gives "a;b"; an element that contains ';'
		// reads back as two entries.
		StringBuilder builder = new StringBuilder();
		for (String element : value) {
			if (builder.length() != 0) {
				builder.append(";");
			}
			builder.append(element);
		}
		
		instance.put(key, builder.toString());
		
		try {
			// Writes the node to its backing store; a failure is logged and the in-memory value
			// stays.
			instance.flush();
		} catch (BackingStoreException e) {
			EvolutionPlayerUIPlugin.log(e);
		}
	}
	
	public static void setFilePreferences(String key, File[] files) {
		String[] strings = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			// Stores absolute paths, so relative files read back as absolute ones.
			strings[i] = files[i].getAbsolutePath();
		}
		setStringPreferences(key, strings);
	}
	
	public static void setStringPreference(String key, String value) {
		IEclipsePreferences instance = new InstanceScope().getNode("com.dalnonor.player.ui");
		// Updates the node in memory only; unlike setStringPreferences, this does not flush.
		instance.put(key, value);
	}
	
	public static void setIntegerPreference(String key, int value) {
		IEclipsePreferences instance = new InstanceScope().getNode("com.dalnonor.player.ui");
		instance.putInt(key, value);
	}
	
	public static File getFilePreference(String key) {		
		return new File(getStringPreference(key));
	}
	
	public static File[] getFilePreferences(String key) {
		String[] paths = getStringPreferences(key);
		File[] result = new File[paths.length];
		for (int i = 0; i < paths.length; i++) {
			result[i] = new File(paths[i]);
		}
		return result;
	}
	
	public static void resetOption(String key) {
		IEclipsePreferences instance = new InstanceScope().getNode("com.dalnonor.player.ui");
		// Removing the instance value makes later reads fall back to the default.
		instance.remove(key);
	}
}
