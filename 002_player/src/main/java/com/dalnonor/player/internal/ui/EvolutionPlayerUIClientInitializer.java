/*
 * Supplies the UI application's core objects. createLibrary returns Library(false), and
 * createClient builds the network client from preferences: port, download port, user id and shared
 * directory, together with the constant 2048 and the given library. The user id preference must
 * hold a UUID string, or UUID.fromString throws IllegalArgumentException.
 */
package com.dalnonor.player.internal.ui;

import com.dalnonor.player.internal.core.ClientInitializer;
import com.dalnonor.player.internal.core.media.Library;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.ui.preferences.EvolutionPlayerPreferencesAccess;

import java.io.File;
import java.util.UUID;

public class EvolutionPlayerUIClientInitializer extends ClientInitializer {

	public EvolutionPlayerUIClientInitializer() {
	}

	public Library createLibrary() {
		return new Library(false);
	}

	public Client createClient(Library library) {
		int port = EvolutionPlayerPreferencesAccess.getIntegerPreference("org.peerradio.preferences.port");
		int downloadPort = EvolutionPlayerPreferencesAccess.getIntegerPreference("com.dalnonor.player.download_port");
		String id = EvolutionPlayerPreferencesAccess.getStringPreference("org.peerradio.preferences.user_id");
		File file = EvolutionPlayerPreferencesAccess.getFilePreference("org.peerradio.preferences.shared_directory");
		
		return new Client(port, UUID.fromString(id), downloadPort, file, 2048, library);
	}
}
