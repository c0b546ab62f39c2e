package com.dalnonor.player.internal.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalnonor.player.core.media.MediaInfo.MusicbrainzIdType;
import com.dalnonor.player.internal.core.CoreTestSupport;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tag reading and writing ported to the jaudiotagger 2 API. */
class MP3MediaInfoTest {

	@BeforeAll
	static void registry() throws Exception {
		CoreTestSupport.startRegistry();
	}

	@Test
	void readsId3v2Tags(@TempDir File dir) throws Exception {
		MP3MediaInfo b1 = new MP3MediaInfo(CoreTestSupport.copy(dir, "sub/b1.mp3"));
		assertEquals("Song B", b1.getSongName());
		assertEquals("Beta Band", b1.getArtistName());
		assertEquals("Blue", b1.getAlbumName());
		assertEquals(3, b1.getTrackNumber()); // written as "3/12"
		assertEquals("nice", b1.getComment());
		assertEquals("calm", b1.getTag("mood"));
		assertNull(b1.getTag("tempo"));
		assertEquals("Motörhead-like Ü", new MP3MediaInfo(CoreTestSupport.copy(dir, "m1.mp3")).getArtistName());
	}

	@Test
	void writtenTagsAreReadBack(@TempDir File dir) throws Exception {
		File file = CoreTestSupport.copy(dir, "sub/b1.mp3");
		MP3MediaInfo info = new MP3MediaInfo(file);
		info.setSongName("Dritte");
		info.setArtistName("Ärger & Co");
		info.setAlbumName("Neu");
		info.setTrackNumber(7);
		info.setTag("MOOD", "wild");
		info.setTag("tempo", "slow");
		info.setMusicbrainzId(" 0a1b2c3d-0000-4000-8000-000000000001 ", MusicbrainzIdType.ARTIST);

		MP3MediaInfo reread = new MP3MediaInfo(file);
		assertEquals("Dritte", reread.getSongName());
		assertEquals("Ärger & Co", reread.getArtistName());
		assertEquals("Neu", reread.getAlbumName());
		assertEquals(7, reread.getTrackNumber());
		assertEquals("wild", reread.getTag("mood"));
		assertEquals("slow", reread.getTag("TEMPO"));
		assertEquals("nice", reread.getComment());
		assertEquals("0a1b2c3d-0000-4000-8000-000000000001", reread.getMusicbrainzId(MusicbrainzIdType.ARTIST));
	}

	@Test
	void tagReadBeforeSetTagIsReadAnew(@TempDir File dir) throws Exception {
		MP3MediaInfo info = new MP3MediaInfo(CoreTestSupport.copy(dir, "sub/b1.mp3"));
		assertEquals("calm", info.getTag("MOOD"));
		info.setTag("MOOD", "wild");
		assertEquals("wild", info.getTag("MOOD"));
	}

	@Test
	void id3v1KeepsCustomTagsInTheComment(@TempDir File dir) throws Exception {
		File file = CoreTestSupport.copy(dir, "v1.mp3");
		assertEquals("Plain", new MP3MediaInfo(file).getSongName());
		new MP3MediaInfo(file).setTag("mood", "calm");

		MP3MediaInfo reread = new MP3MediaInfo(file);
		assertEquals("calm", reread.getTag("MOOD"));
		assertNull(reread.getTag("tempo"));
		assertEquals("[mood,calm]", reread.getComment());
		assertEquals("Vee One", reread.getArtistName());
	}
}
