package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.EncryptingMusicProvider;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.MusicProvider;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.core.network.MP3MediaInfo;

import java.util.ArrayList;

public class LocalMediaList extends MediaList {

	private final ILibrary fLibrary;
	private final Client fClient;

	public LocalMediaList(ILibrary library, Client client) {
		super();
		fLibrary = library;
		fClient = client;
	}

	@Override
	public String getVerifierId(MediaId mediaId) {
		MediaInfo info = fLibrary.getMedia(mediaId);
		if (!(info instanceof LocalMediaInfo))
			return null;
		return MusicProviderRegistry.getDefault().getProviderId((LocalMediaInfo) info);
	}

	@Override
	protected MediaId[] getMedias(VoteInfo[] medias) {
		ArrayList<MediaId> result = new ArrayList<MediaId>(medias.length);
		for (VoteInfo info : medias) {
			if (doShare(fLibrary.getMedia(info.getMedia())))
				result.add(info.getMedia());
		}
		return result.toArray(new MediaId[result.size()]);
	}

	/**
	 * Rules: the media must be local; an MP3 may lack a provider, other files need one. With a
	 * client, the verifier must not be disabled, and an encrypting provider must be able to
	 * encrypt the file.
	 */
	private boolean doShare(MediaInfo info) {
		if (!(info instanceof LocalMediaInfo))
			return false;
		LocalMediaInfo local = (LocalMediaInfo) info;

		MusicProviderRegistry.MusicProviderDescription provider = MusicProviderRegistry.getDefault().getProvider(local);

		// No Provider, but MP3Info, is OK
		if (!(info instanceof MP3MediaInfo) && provider == null)
			return false;

		// no client -> can play -> up loads allowed
		if (fClient == null)
			return true;

		// Get ID of the provider and check if the is active for this client
		String verifierId;
		// no provider is only active, if allMusicProvider is active
		if (provider == null)
			verifierId = "com.dalnonor.player.core.allMusicProvider";
		else
			verifierId = provider.getId();

		if (fClient.isDisabledVerifier(verifierId))
			return false;

		// Check if we can encrypt this file, if we have an EncryptionMusicProvier
		if (provider != null) {
			MusicProvider p = provider.getProvider();
			if (p instanceof EncryptingMusicProvider) {
				if (!((EncryptingMusicProvider) p).canEncrypt(local))
					return false;
			}
		}

		// All tests passed, we can supply
		return true;
	}
}
