/*
 * Lists the music provider ids from the registry and keeps their on or off state in the network
 * Client's set of disabled verifiers.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.IMusicProviderManager;
import com.dalnonor.player.internal.core.network.Client;

public class MusicProviderManager implements IMusicProviderManager {

	private final Client fClient;

	public MusicProviderManager(Client client) {
		fClient = client;
	}

	@Override
	public boolean isEnabled(String id) {
		return !fClient.isDisabledVerifier(id);
	}

	@Override
	public String[] getDisabledProviders() {
		return fClient.getDisabledVerifiers();
	}

	@Override
	public String[] getMusicProviders() {
		MusicProviderRegistry.MusicProviderDescription[] descriptions =
			MusicProviderRegistry.getDefault().getProviders();
		// One extra slot: registry ids come first and ALL_MUSIC_PROVIDER last, so two descriptions
		// give an array of three.
		String[] result = new String[descriptions.length + 1];
		for (int i = 0; i < descriptions.length; i++) {
			result[i] = descriptions[i].getId();
		}
		result[result.length - 1] = MusicProviderRegistry.ALL_MUSIC_PROVIDER;
		return result;
	}

	@Override
	public void setEnabled(String id, boolean enabled) {
		if (enabled) {
			fClient.enableVerifier(id);
		} else {
			fClient.disabledVerifier(id);
		}
	}
}
