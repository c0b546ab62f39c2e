/*
 * Factory supplied by a plug-in; CorePlugin calls createLibrary first and passes that library to
 * createClient.
 */
package com.dalnonor.player.internal.core;

import com.dalnonor.player.internal.core.media.Library;
import com.dalnonor.player.internal.core.network.Client;

public abstract class ClientInitializer {
	public abstract Library createLibrary();
	public abstract Client createClient(Library library);
}
