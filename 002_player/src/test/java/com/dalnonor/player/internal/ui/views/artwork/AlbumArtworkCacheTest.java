package com.dalnonor.player.internal.ui.views.artwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.ui.artwork.AlbumArtwork;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The artwork cache that the UI plug-in stores at stop and loads at start. */
class AlbumArtworkCacheTest {

	@Test
	void artworksSurviveARestartAndOnesUnusedForLongExpire(@TempDir File dir) throws Exception {
		File cover = new File(dir, "cover.jpg");
		File old = new File(dir, "old.jpg");
		cover.createNewFile();
		old.createNewFile();
		String name = "Live & <Loud> \"1979\" 100%";
		AlbumArtworkCache cache = new AlbumArtworkCache();
		cache.put(cover, new Album(name), new Artist("AC/DC"));

		Document stored = cache.store();
		Element unused = stored.createElement("album");
		unused.setAttribute("file", old.toURI().toString());
		unused.setAttribute("albumName", "Old");
		unused.setAttribute("stamp", String.valueOf(System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000));
		stored.getDocumentElement().appendChild(unused);

		AlbumArtworkCache restarted = new AlbumArtworkCache();
		restarted.load(stored);
		AlbumArtwork artwork = restarted.findArtwork(new Album(name), new Artist("AC/DC"));
		assertEquals(cover.toURI().toURL(), artwork.getImage());
		assertEquals(name, artwork.getAlbum().getAlbumName());
		assertEquals(1, restarted.getArtworks().length);
		assertNull(restarted.findArtwork(new Album("Old"), null));
		assertFalse(old.exists());
	}

	@Test
	void artworkInAFolderWithAnAmpersandSurvivesARestart(@TempDir File dir) throws Exception {
		File folder = new File(dir, "Simon & Garfunkel");
		folder.mkdir();
		File cover = new File(folder, "cover.jpg");
		cover.createNewFile();
		AlbumArtworkCache cache = new AlbumArtworkCache();
		cache.put(cover, new Album("Bookends"), new Artist("Simon & Garfunkel"));

		AlbumArtworkCache restarted = new AlbumArtworkCache();
		restarted.load(cache.store());
		AlbumArtwork artwork = restarted.findArtwork(new Album("Bookends"), new Artist("Simon & Garfunkel"));
		assertEquals(cover.toURI().toURL(), artwork.getImage());
	}
}
