/*
 * Keeps two ban sets, one of media ids and one of lower-cased artist names, and answers whether a
 * media falls under either. Banning or unbanning an artist notifies the registered listeners with
 * the name as given, while banning a media notifies no one. Each set has its own lock, so the two
 * are checked one after the other rather than together.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.IBannedMedias;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;

import java.util.HashSet;

import org.eclipse.core.runtime.ListenerList;

/**
 * Represents a list of banned medias/artists.
 */
public class BannedMediasList implements IBannedMedias {

	/**
	 * Names are stored lower-cased and looked up lower-cased, so "ABBA" and "abba" are one ban.
	 */
	private final HashSet<String> fArtists = new HashSet<String>();
	private final ListenerList    fBanListeners = new ListenerList();
	private final HashSet<MediaId> fBannedMedias = new HashSet<MediaId>(); 

	
	public void banArtist(final String artistName) {
		synchronized(fArtists) {
			fArtists.add(artistName.toLowerCase());
		}
		// Listeners run outside the lock, after the set already holds the change.
		final Object[] listeners = fBanListeners.getListeners();
		for(Object listener : listeners) {
			((IBanListener) listener).banned(artistName);	
		}
	}
	
	public void unbanArtist(final String artistName) {
		synchronized(fArtists) {
			fArtists.remove(artistName.toLowerCase());
		}
		final Object[] listeners = fBanListeners.getListeners();
		for(Object listener : listeners) {
			((IBanListener) listener).unbanned(artistName);	
		}
	}

	public boolean isBanned(final MediaInfo info) {
		synchronized(fBannedMedias) {
			// A banned id decides the answer before the artist is looked at, and a media without
			// an artist name can be banned only by its id.
			if(fBannedMedias.contains(info.getId())) {
				return true;
			}	
		}
		final String artistName = info.getArtistName();
		if(artistName == null) {
			return false;
		}
		synchronized(fArtists) {
			return fArtists.contains(artistName.toLowerCase());	
		}
	}
	
	public String[] getArtists() {
		synchronized(fArtists) {
			return fArtists.toArray(new String[fArtists.size()]);	
		}
	}
	
	public void addBanListener(IBanListener listener) {
		fBanListeners.add(listener);
	}

	public void banMedia(final MediaInfo info) {
		synchronized(fBannedMedias) {
			fBannedMedias.add(info.getId());	
		}
	}
	
	public interface IBanListener {
		void banned(String name);
		void unbanned(String name);
	}

}
