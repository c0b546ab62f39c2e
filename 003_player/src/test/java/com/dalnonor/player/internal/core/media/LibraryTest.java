package com.dalnonor.player.internal.core.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.CoreTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

	@BeforeAll
	static void registry() throws Exception {
		CoreTestSupport.startRegistry();
	}

	private static String[] artistNames(Artist[] artists) {
		return Arrays.stream(artists).map(Artist::getArtistName).sorted().toArray(String[]::new);
	}

	/** Library root indexed by the indexer job; the structured library built by the plug-in lists it. */
	@Test
	void indexedFolderIsListedByArtistAlbumAndSong(@TempDir File root) throws Exception {
		CoreTestSupport.copy(root, "m2.mp3");
		CoreTestSupport.copy(root, "m1.mp3");
		File b1 = CoreTestSupport.copy(new File(root, "sub"), "sub/b1.mp3");
		CoreTestSupport.copy(root, "v1.mp3");
		Files.writeString(new File(root, "notes.txt").toPath(), "not a media");

		CorePlugin core = new CorePlugin();
		Library library = core.getLibrary();
		IStructuredLibrary structured = core.getStructuredLibrary();
		library.addRoot(root);
		CoreTestSupport.join(library);

		assertEquals(4, library.getLocalMediaSize());
		assertArrayEquals(new String[] { "Beta Band", "Motörhead-like Ü", "Vee One" },
				artistNames(structured.getArtists(new NullProgressMonitor())));

		Album[] albums = structured.getAlbums(new Artist("Motörhead-like Ü"));
		assertEquals(1, albums.length);
		assertEquals("Überalbum", albums[0].getAlbumName());
		assertArrayEquals(new String[] { "Motörhead-like Ü" }, artistNames(structured.getArtists(albums[0])));
		LocalMediaInfo[] songs = structured.getSongs(albums[0]);
		assertEquals("Erste", songs[0].getSongName());
		assertEquals("Zweite", songs[1].getSongName());
		assertEquals(2, structured.getSongs(new Artist("Motörhead-like Ü")).length);

		// songs whose file is gone are no longer listed
		Files.delete(b1.toPath());
		assertArrayEquals(new String[] { "Motörhead-like Ü", "Vee One" },
				artistNames(structured.getArtists(new NullProgressMonitor())));
	}

	/**
	 * Configure Library removes one of two roots that hold songs of one album, after its folder
	 * was deleted: its songs leave the library, the other root's song stays listed.
	 */
	@Test
	void removedDeletedRootLeavesTheOtherRootsAlbumSong(@TempDir File root) throws Exception {
		File kept = new File(root, "kept");
		File gone = new File(root, "gone");
		CoreTestSupport.copy(kept, "m1.mp3");
		File m2 = CoreTestSupport.copy(gone, "m2.mp3");
		File b1 = CoreTestSupport.copy(new File(gone, "sub"), "sub/b1.mp3");

		CorePlugin core = new CorePlugin();
		Library library = core.getLibrary();
		IStructuredLibrary structured = core.getStructuredLibrary();
		library.addRoot(kept);
		library.addRoot(gone);
		CoreTestSupport.join(library);
		assertEquals(3, library.getLocalMediaSize());

		Files.delete(b1.toPath());
		Files.delete(b1.getParentFile().toPath());
		Files.delete(m2.toPath());
		Files.delete(gone.toPath());
		library.removeRoot(gone);
		CoreTestSupport.join(library);

		assertEquals(1, library.getLocalMediaSize());
		Artist artist = new Artist("Motörhead-like Ü");
		assertArrayEquals(new String[] { "Motörhead-like Ü" }, artistNames(structured.getArtists(new Album("Überalbum"))));
		assertEquals(1, structured.getAlbums(artist).length);
		assertEquals("Erste", structured.getSongs(artist)[0].getSongName());
	}
}
