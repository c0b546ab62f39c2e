/*
 * Key strings for the player's preference node, read and written through
 * EvolutionPlayerPreferencesAccess, which also sets their defaults. Several keys hold structured
 * text rather than single values. SHARED_DIRECTORIES and DISABLED_MUSIC_PROVIDERS hold
 * semicolon-joined lists, and PLAYED_MEDIAS and ALBUM_ARTWORK_CACHE hold serialized XML documents.
 * Boolean keys hold "true" or "false".
 */
package com.dalnonor.player.internal.ui.preferences;

/**
 * Constant definitions for plug-in preferences
 */
@SuppressWarnings("nls")
public class EvolutionPlayerPreferenceConstants {

	public static final String MINIMIZE_TO_TRAY = "org.peerradio.preferences.minimize_to_tray"; //$NON-NLS-1$
	public static final String PLAYLIST_DIRECTORY = "org.peerradio.preferences.playlist_directory"; //$NON-NLS-1$
	public static final String START_HOST = "org.peerradio.preferences.start_host"; //$NON-NLS-1$
	public static final String START_PORT = "org.peerradio.preferences.start_port"; //$NON-NLS-1$
	public static final String START_FILE = "org.peerradio.preferences.start_file"; //$NON-NLS-1$
	public static final String USER_NAME = "org.peerradio.preferences.user_name"; //$NON-NLS-1$
	public static final String DEFAULT_PORT = "org.peerradio.preferences.port"; //$NON-NLS-1$
	/**
	 * Defaults to "2301", one above DEFAULT_PORT's "2300"; read as a number through
	 * getIntegerPreference.
	 */
	public static final String DOWNLOAD_PORT = "com.dalnonor.player.download_port"; //$NON-NLS-1$
	/**
	 * Holds a random UUID that the initializer generates once and stores in the instance scope.
	 */
	public static final String USER_ID = "org.peerradio.preferences.user_id"; //$NON-NLS-1$
	
	public static final String SHARED_DIRECTORY = "org.peerradio.preferences.shared_directory"; //$NON-NLS-1$
	
	/**
	 * Semicolon-joined absolute paths, written by setFilePreferences and read by
	 * getFilePreferences; defaults to the empty string, which reads back as no paths.
	 */
	public static final String SHARED_DIRECTORIES = "org.peerradio.preferences.shared_directories"; //$NON-NLS-1$
	public static final String SHARE = "com.dalnonor.player.share"; //$NON-NLS-1$
	
	public static final String SHARED_LICENSES = "com.dalnonor.player.sharedLicenses"; //$NON-NLS-1$
	public static final String VOTES = "com.dalnonor.player.votes"; //$NON-NLS-1$
	public static final String KNOWN_NODES = "com.dalnonor.player.known_nodes"; //$NON-NLS-1$
	/**
	 * Serialized XML whose default is an empty stamps root element.
	 */
	public static final String PLAYED_MEDIAS = "com.dalnonor.player.played_medias_xml"; //$NON-NLS-1$
	public static final String BANNED_ARTISTS = "com.dalnonor.player.banned_artists"; //$NON-NLS-1$
	public static final String ALBUM_ARTWORK_DIRECTORY = "com.dalnonor.player.album_artwork_directory"; //$NON-NLS-1$
	public static final String ALBUM_ARTWORK_CACHE = "com.dalnonor.player.album_artwork_cache"; //$NON-NLS-1$
	/**
	 * Semicolon-joined ids of providers whose description marks them disabled by default.
	 */
	public static final String DISABLED_MUSIC_PROVIDERS = "com.dalnonor.player.disabled_verifiers"; //$NON-NLS-1$
	public static final String DOWNLOAD_IN_BACKGROUND = "com.dalnonor.player.download_in_background"; //$NON-NLS-1$
	public static final String FIRST_START_UP = "com.dalnonor.player.first_start"; //$NON-NLS-1$
}
