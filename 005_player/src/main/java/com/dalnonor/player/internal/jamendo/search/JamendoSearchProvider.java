/*
 * Answers Jamendo searches for albums, artists, the songs of an album and discographies. search
 * first checks canHandle and returns null for patterns it cannot serve. Album and artist searches
 * match a wildcard name pattern against the Jamendo database's artist and album names. Album-song
 * and discography searches take the Jamendo track id of a media item, look up its album, and for
 * discographies also the album's artist. Lookup failures return null, while a search that finds
 * nothing returns an empty array. Two private helpers fetch album or artist names from the Jamendo
 * web API by id and wrap them in matches.
 */
package com.dalnonor.player.internal.jamendo.search;

import com.dalnonor.player.core.media.search.IMediaSearchPattern;
import com.dalnonor.player.core.media.search.ISearchPattern;
import com.dalnonor.player.core.media.search.IStringSearchPattern;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.internal.jamendo.JamendoPlugin;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;
import com.dalnonor.player.internal.jamendo.core.search.JamendoAlbum;
import com.dalnonor.player.internal.jamendo.core.search.JamendoArtist;
import com.dalnonor.player.internal.jamendo.core.search.JamendoDB;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalnonor.player.jamendo.common.JamendoReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.text.StringMatcher;

public class JamendoSearchProvider extends SearchProvider {

	public JamendoSearchProvider() {
	}

	@Override
	public boolean canHandle(ISearchPattern searchPattern) {
		final SearchType type = searchPattern.getType();
		// Single-song searches are never served by this provider.
		if (type == SearchType.SONG) {
			return false;
		}
		
		if (type == SearchType.ALBUM_SONGS || type == SearchType.DISCOGRAPY) {
			IMediaSearchPattern mediaPattern = (IMediaSearchPattern)searchPattern;
			// These types are accepted only when the media carries a Jamendo track id. search
			// relies on this, so it does not check the id for null again. The cast assumes
			// patterns of these types are media patterns.
			return JamendoUtils.getJamendoTrackId(mediaPattern.getMedia()) != null;
		}
		
		// Any other type is rejected.
		return (type == SearchType.ALBUM || type == SearchType.ARTIST);
	}

	@Override
	public String getName() {
		return "Jamendo"; //$NON-NLS-1$
	}

	@Override
	public SearchMatch[] search(final ISearchPattern searchPattern, IProgressMonitor monitor) {

		if (!canHandle(searchPattern)) {
			// Null means the pattern type is not supported, which callers can tell apart from an
			// empty array meaning no matches.
			return null;
		}
		
		final ArrayList<SearchMatch> result = new ArrayList<SearchMatch>();
		switch (searchPattern.getType()) {

		case ALBUM:
			String name = ((IStringSearchPattern) searchPattern).getPattern();
			// ignoreCase is true and ignoreWildCards is false, so '*' and '?' act as wildcards and
			// case is ignored. The whole name must match, so "rock*" matches "Rockets" but "rock"
			// alone does not.
			StringMatcher matcher = new StringMatcher(name, true, false);
			JamendoDB db = JamendoUtils.getDB(true);
			// Scans every album of every artist, so one artist can add several matches.
			for (JamendoArtist artist : db.getArtists()) {
				for (JamendoAlbum album : artist.getAlbums()) {
					if (matcher.match(album.getName())) {
						result.add(new JamendoAlbumSearchMatch(album, artist, this));
					}
				}
			}
			break;

		case ARTIST:
			// The locals declared in the ALBUM case share the switch scope, which is why this case
			// assigns to them instead of declaring them again.
			name = ((IStringSearchPattern) searchPattern).getPattern();
			matcher = new StringMatcher(name, true, false);
			db = JamendoUtils.getDB(true);
			for (JamendoArtist artist : db.getArtists()) {
				if (matcher.match(artist.getName())) {
					result.add(new JamendoArtistSearchMatch(artist, this));
				}
			}
			break;


		case ALBUM_SONGS:
			try {
				String jamendoTrackId = JamendoUtils.getJamendoTrackId(((IMediaSearchPattern) searchPattern).getMedia());
				// The type is fully qualified because the imported JamendoUtils is the core one,
				// while AlbumInfo belongs to the common package's JamendoUtils.
				com.dalnonor.player.jamendo.common.JamendoUtils.AlbumInfo albumInfo = JamendoUtils.getAlbumInfo(jamendoTrackId);
				if (albumInfo != null) {
					result.add(new JamendoAlbumSearchMatch(albumInfo.name, albumInfo, this));
				}
				else {
					// No album for the track gives null rather than an empty result.
					return null;
				}
			} catch (IOException e) {
				JamendoPlugin.log(e);
				// A failed lookup is logged and treated like a missing album.
				return null;
			}
			break;


		case DISCOGRAPY:
			try {
				String jamendoTrackId = JamendoUtils.getJamendoTrackId(((IMediaSearchPattern) searchPattern).getMedia());
				com.dalnonor.player.jamendo.common.JamendoUtils.AlbumInfo albumInfo = JamendoUtils.getAlbumInfo(jamendoTrackId);
				if (albumInfo == null) {
					return null;
				}
				// The artist is looked up from the album id found in the previous step.
				com.dalnonor.player.jamendo.common.JamendoUtils.ArtistInfo artistInfo = JamendoUtils.getArtistInfo(albumInfo.id);
				if (artistInfo != null) {
					result.add(new JamendoArtistSearchMatch(artistInfo.name, artistInfo, this));
				}
				else {
					return null;
				}
			} catch (IOException e) {
				JamendoPlugin.log(e);
				return null;
			}
			break;
		}

		// For album and artist searches this array can be empty when nothing matches.
		return result.toArray(new SearchMatch[result.size()]);
	}




	/**
	 * Queries the Jamendo get2 API for the album's name and artist name. It returns a match
	 * labelled "album - artist" only when both fields are present. JSON and connection errors give
	 * null silently; only a malformed URL is logged.
	 */
	private JamendoAlbumSearchMatch getAlbumSearchMatch(String albumId, IProgressMonitor monitor) {

		try {
			JamendoReader reader = new JamendoReader(new URL("http://api.jamendo.com/get2/name+artist_name/album/json/?id=" + albumId)); //$NON-NLS-1$
			reader.run();

			JSONObject albumJSON = reader.getJSONResult();

			if (albumJSON.has("name")) { //$NON-NLS-1$
				String albumName = albumJSON.getString("name"); //$NON-NLS-1$

				if (albumJSON.has("artist_name")) { //$NON-NLS-1$
					String artistName = albumJSON.getString("artist_name"); //$NON-NLS-1$

					com.dalnonor.player.jamendo.common.JamendoUtils.AlbumInfo albumInfo = new com.dalnonor.player.jamendo.common.JamendoUtils.AlbumInfo(albumId, albumName);
					return new JamendoAlbumSearchMatch(albumName + " - " + artistName, albumInfo, this); //$NON-NLS-1$
				}
			}
		}
		catch (JSONException e) {
			// Malformed answer. Do nothing.
		} catch (MalformedURLException e) {
			JamendoPlugin.log(e);

		} catch (IOException e) {
			// Connection error. Do nothing.
		}
		return null;
	}


	private JamendoArtistSearchMatch getArtistSearchMatch(String artistId, IProgressMonitor monitor) {
		try {
			// This query returns the artist name of each album by the artist, and only the first
			// entry is used.
			JamendoReader reader = new JamendoReader(new URL("http://api.jamendo.com/get2/artist_name/album/json/?artist_id=" + artistId)); //$NON-NLS-1$
			reader.run();

			String[] result = reader.getResult();

			if (result.length == 0) {
				return null;
			}
			String artistName = result[0];
			// An empty first entry is treated as no artist found.
			if (artistName.length() == 0) {
				return null;
			}
			// Drops the first and last characters of the entry. For example, a 5-character entry
			// keeps the 3 characters between them.
			artistName = artistName.substring(1, artistName.length() -1);
			com.dalnonor.player.jamendo.common.JamendoUtils.ArtistInfo artistInfo = new com.dalnonor.player.jamendo.common.JamendoUtils.ArtistInfo(artistId, artistName, null);
			return new JamendoArtistSearchMatch(artistName, artistInfo, this);
		} catch (MalformedURLException e) {
			// Only a malformed URL is logged; read failures fall through to the final null.
			JamendoPlugin.log(e);
		} catch (IOException e) {
			// Cannot read the file. Do nothing.
		}
		return null;
	}

}
