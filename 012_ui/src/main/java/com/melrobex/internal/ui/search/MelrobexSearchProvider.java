package com.melrobex.internal.ui.search;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.search.IMediaSearchPattern;
import com.dalnonor.player.core.media.search.ISearchPattern;
import com.dalnonor.player.core.media.search.IStringSearchPattern;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.core.media.search.SearchType;
import com.melrobex.internal.core.MagnatunesUtil;
import com.melrobex.internal.core.MelrobexCore;
import com.melrobex.internal.core.db.MelrobexAlbumInfo;
import com.melrobex.internal.core.db.MelrobexArtistInfo;
import com.melrobex.internal.core.db.MelrobexDB;
import com.melrobex.internal.core.db.MelrobexSongInfo;

import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.text.StringMatcher;

/**
 * Searches the Melrobex catalogue DB, waiting for its download when one is due.
 */
public class MelrobexSearchProvider extends SearchProvider {

	@Override
	public boolean canHandle(ISearchPattern searchPattern) {
		final SearchType type = searchPattern.getType();
		// Album songs and discography need media that is in the Melrobex catalogue.
		if (type == SearchType.ALBUM_SONGS || type == SearchType.DISCOGRAPY) {
			IMediaSearchPattern mediaPattern = (IMediaSearchPattern) searchPattern;
			return MagnatunesUtil.isMelrobexMedia(mediaPattern.getMedia(), false);
		}
		return (type == SearchType.ARTIST || type == SearchType.ALBUM || type == SearchType.SONG);
	}

	@Override
	public String getName() {
		return "Melrobex"; //$NON-NLS-1$
	}

	@Override
	public SearchMatch[] search(ISearchPattern searchPattern, IProgressMonitor monitor) {
		if (!canHandle(searchPattern)) {
			return null;
		}

		MelrobexDB db = MelrobexCore.getMelrobexDBAccessor().getBlocking(monitor);
		final ArrayList<SearchMatch> result = new ArrayList<SearchMatch>();
		switch (searchPattern.getType()) {

		case ARTIST:
			// Case is ignored and * and ? act as wildcards; the whole name must match.
			StringMatcher matcher = new StringMatcher(((IStringSearchPattern) searchPattern).getPattern(), true, false);
			for (MelrobexArtistInfo artist : db.getArtists()) {
				if (matcher.match(artist.getArtistName())) {
					result.add(new MelrobexArtistSongsMatch(this, artist));
				}
			}
			break;

		case ALBUM:
			matcher = new StringMatcher(((IStringSearchPattern) searchPattern).getPattern(), true, false);
			for (MelrobexArtistInfo artist : db.getArtists()) {
				for (MelrobexAlbumInfo album : artist.getAlbums()) {
					if (matcher.match(album.getAlbumName())) {
						result.add(new MelrobexAlbumSongsMatch(this, album));
					}
				}
			}
			break;

		case SONG:
			matcher = new StringMatcher(((IStringSearchPattern) searchPattern).getPattern(), true, false);
			for (MelrobexArtistInfo artist : db.getArtists()) {
				for (MelrobexAlbumInfo album : artist.getAlbums()) {
					for (MelrobexSongInfo song : album.getTracks()) {
						if (matcher.match(song.getSongName())) {
							result.add(new MelrobexSongMatch(this, song));
						}
					}
				}
			}
			break;

		case ALBUM_SONGS:
			MediaInfo media = ((IMediaSearchPattern) searchPattern).getMedia();
			MelrobexArtistInfo artist = db.getArtist(media);
			MelrobexAlbumInfo album = artist == null ? null : artist.getAlbum(media);
			if (album != null) {
				result.add(new MelrobexAlbumSongsMatch(this, album));
			}
			break;

		case DISCOGRAPY:
			artist = db.getArtist(((IMediaSearchPattern) searchPattern).getMedia());
			if (artist != null) {
				result.add(new MelrobexArtistSongsMatch(this, artist));
			}
			break;
		}

		return result.toArray(new SearchMatch[result.size()]);
	}

}
