/*
 * Keeps scores of media reported by remote peers and remembers, for each media, which music
 * provider verified it. add() resolves the provider from a hash of its id before scoring.
 * getVerifierId() falls back to a fixed all-provider id when none was recorded, and getMedias()
 * leaves out media whose verifier the client has disabled.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.internal.core.network.Client;

import java.util.ArrayList;
import java.util.HashMap;

public class RemoteMediaList extends MediaList {

	/**
	 * Maps each media to its provider id, guarded by its own lock; entries are dropped by remove
	 * and clear.
	 */
	private final HashMap<MediaId, String> fProviderIds;
	private final Client fClient;

	public RemoteMediaList(Client client) {
		fClient = client;
		fProviderIds = new HashMap<>();
	}

	/**
	 * Scores a remote media and remembers the music provider whose id hashes to the given value.
	 * 	
	 * @param id The media id
	 * @param providerHashIndex The hash of the provider id, or -1 if unknown
	 */
	public void add(MediaId id, IScoreBoard.Score score, int providerHashIndex) {
		
		// The provider is resolved before the lock is taken; an unmatched hash records nothing, so
		// getVerifierId later returns the fallback id.
		MusicProviderRegistry.MusicProviderDescription verifier = getVerifier(MusicProviderRegistry.getDefault().getProviders(), providerHashIndex);
		synchronized (fProviderIds) {
			if (verifier != null) {
				fProviderIds.put(id, verifier.getId());
			}
		}

		super.score(id, score);
	}

	@Override
	public void remove(MediaId id) {
		super.remove(id);
		synchronized (fProviderIds) {
			fProviderIds.remove(id);
		}
	}

	@Override
	public void clear() {
		super.clear();
		synchronized (fProviderIds) {
			fProviderIds.clear();
		}
	}

	@Override
	public String getVerifierId(MediaId mediaId) {
		synchronized (fProviderIds) {
			String id = fProviderIds.get(mediaId);
			if (id != null) {
				return id;
			}
			return "com.dalnonor.player.core.allMusicProvider";
		}
	}

	@Override
	protected MediaId[] getMedias(VoteInfo[] votesInfos) {

		// Keeps only the votes whose media may be shared, preserving their order.
		ArrayList<MediaId> medias = new ArrayList<MediaId>(votesInfos.length);
		for (VoteInfo vi : votesInfos) {
			if (doShare(vi)) {
				medias.add(vi.getMedia());
			}
		}

		return medias.toArray(new MediaId[medias.size()]);
	}

	private boolean doShare(VoteInfo vi) {

		// With no client, every vote is shared.
		if (fClient == null) {
			// Client not set so share always
			return true;
		}

		String verifierId = getVerifierId(vi.getMedia());
		if (fClient.isDisabledVerifier(verifierId)) {
			// User has this verifier unchecked, so we should not share it
			return false;
		}

		return true;
	}

	/**
	 * Matches the provider whose id hash equals idx. Because -1 means unknown, a provider whose id
	 * itself hashes to -1 is matched by the hash of its reversed id instead.
	 */
	private MusicProviderRegistry.MusicProviderDescription getVerifier(MusicProviderRegistry.MusicProviderDescription[] musicProviders, int idx) {
		if (idx == -1) {
			return null;
		}
		for (MusicProviderRegistry.MusicProviderDescription mp : musicProviders) {
			String id = mp.getId();
			if (id.hashCode() == idx) {
				return mp;
			}
			if (id.hashCode() == -1) {
				String reverseid = reverse(id);
				if (reverseid.hashCode() == idx) {
					return mp;
				}
			}
		}
		return null;
	}

	private String reverse(String id) {
		StringBuilder builder = new StringBuilder(id.length());
		char[] charArray = id.toCharArray();
		for (int i = charArray.length - 1; i >= 0; i--) {
			builder.append(charArray[i]);
		}
		return builder.toString();
	}
}
