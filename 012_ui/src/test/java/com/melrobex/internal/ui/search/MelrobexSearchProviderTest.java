package com.melrobex.internal.ui.search;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.search.IMediaSearchPattern;
import com.dalnonor.player.core.media.search.IStringSearchPattern;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchType;
import com.melrobex.internal.core.MelrobexCore;
import com.melrobex.internal.core.db.MelrobexDB;
import com.melrobex.internal.core.db.MelrobexDBParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Artist / Album / Song search and Download Album over the stored Melrobex catalogue.
 */
class MelrobexSearchProviderTest {

	private static String track(String artist, String album, String song) {
		return "<Track><artist>" + artist + "</artist><albumname>" + album + "</albumname><trackname>" + song
				+ "</trackname><url>http://he3.melrobex.com/all/" + song.replace(' ', '_') + ".mp3</url>"
				+ "<license>http://creativecommons.org/licenses/by-sa/1.0/</license><home>http://melrobex.com/artists/x</home>"
				+ "<cover_small>http://he3.melrobex.com/covers/x.jpg</cover_small><albumsku>sku</albumsku></Track>";
	}

	private SearchMatch[] search(MelrobexSearchProvider provider, final SearchType type, final String pattern) {
		return provider.search(new IStringSearchPattern() {
			public String getPattern() { return pattern; }
			public SearchType getType() { return type; }
		}, new NullProgressMonitor());
	}

	private static MediaInfo media(final String artist, final String album, final String song) {
		return new MediaInfo() {
			public String getSongName() { return song; }
			public String getAlbumName() { return album; }
			public String getArtistName() { return artist; }
			public int getTrackNumber() { return 0; }
			public String getMusicbrainzId(MusicbrainzIdType type) { return null; }
			public String getTag(String tag) { return null; }
		};
	}

	private static String[] labels(SearchMatch[] matches) {
		String[] labels = new String[matches.length];
		for (int i = 0; i < matches.length; i++) {
			labels[i] = matches[i].getLabel();
		}
		Arrays.sort(labels);
		return labels;
	}

	@Test
	void searchesCatalogueWithWildcards(@TempDir Path dir) throws Exception {
		String xml = "<AllSongs>" + track("Anna Vale", "Low Tide", "Harbour Light") + track("Anna Vale", "Low Tide", "Undertow")
				+ track("Anna Vale", "High Water", "Heron") + track("Kettle Drum Co", "Brass", "Hollow") + "</AllSongs>";
		MelrobexDB db = (MelrobexDB) new MelrobexDBParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		long time = System.currentTimeMillis();
		db.setTime(time);
		final File file = dir.resolve("melrobexDB-" + time + ".db").toFile();
		db.store(file);
		MelrobexDB.fgFileProvider = new MelrobexDB.FileProvider() {
			public File[] getFiles() { return new File[] { file }; }
		};
		MelrobexCore.getMelrobexDBAccessor().getUnsynchronized();

		MelrobexSearchProvider provider = new MelrobexSearchProvider();
		assertArrayEquals(new String[] { "Anna Vale" }, labels(search(provider, SearchType.ARTIST, "anna*")));
		assertEquals(3, search(provider, SearchType.ARTIST, "anna*")[0].getMedias(null).length);
		assertArrayEquals(new String[] { "Harbour Light", "Heron", "Hollow" }, labels(search(provider, SearchType.SONG, "h*")));
		assertArrayEquals(new String[] { "Brass - Kettle Drum Co", "High Water - Anna Vale" },
				labels(search(provider, SearchType.ALBUM, "*R*")));

		final MediaInfo preview = media("Anna Vale", "Low Tide (PREVIEW: buy it at www.melrobex.com)", "Undertow");
		SearchMatch[] album = provider.search(new IMediaSearchPattern() {
			public MediaInfo getMedia() { return preview; }
			public SearchType getType() { return SearchType.ALBUM_SONGS; }
		}, new NullProgressMonitor());
		assertArrayEquals(new String[] { "Low Tide - Anna Vale" }, labels(album));
		assertEquals(2, album[0].getMedias(null).length);

		assertFalse(provider.canHandle(new IMediaSearchPattern() {
			public MediaInfo getMedia() { return media("Someone Else", "Elsewhere", "Song"); }
			public SearchType getType() { return SearchType.DISCOGRAPY; }
		}));
	}
}
