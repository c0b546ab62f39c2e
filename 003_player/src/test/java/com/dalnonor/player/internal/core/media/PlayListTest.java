package com.dalnonor.player.internal.core.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.CoreTestSupport;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class PlayListTest {

	@TempDir
	File root;

	@BeforeAll
	static void registry() throws Exception {
		CoreTestSupport.startRegistry();
	}

	@BeforeEach
	void songs() throws Exception {
		CoreTestSupport.copy(root, "m1.mp3");
		CoreTestSupport.copy(root, "m2.mp3");
		CoreTestSupport.copy(root, "sub/b1.mp3");
	}

	/** A core as the UI plug-in starts it: stored stamps (if any) loaded, then the library root indexed. */
	private CorePlugin start(Document stamps) throws Exception {
		CorePlugin core = new CorePlugin();
		if (stamps != null) core.getPlayList().load(stamps);
		core.getLibrary().addRoot(root);
		CoreTestSupport.join(core.getLibrary());
		return core;
	}

	private static MediaId id(CorePlugin core, String songName) {
		return CoreTestSupport.song(core.getLibrary().getMedias(), songName).getId();
	}

	@Test
	void nextSkipsPlayedAndZeroScoredAndStoredStampsSurviveRestart() throws Exception {
		CorePlugin core = start(null);
		PlayList playList = core.getPlayList();
		MediaId erste = id(core, "Erste");
		MediaId zweite = id(core, "Zweite");
		MediaId songB = id(core, "Song B");
		core.getMediaList().score(songB, IScoreBoard.Score.VERY_BAD);

		MediaId first = playList.next().getId();
		MediaId second = playList.next().getId();
		assertNotEquals(first, second);
		assertEquals(Set.of(erste, zweite), Set.of(first, second));
		// rotations used up: the oldest played media comes back, the zero-scored one never does
		assertEquals(first, playList.next().getId());

		// next start: the stamps are loaded before the library roots are indexed
		PlayList again = start(playList.store()).getPlayList();
		assertEquals(2, again.getPlayedMedias().length);
		assertEquals(songB, again.next().getId());
		assertEquals(second, again.next().getId());
	}

	@Test
	void bannedArtistsUnratedSongIsNotChosenUntilUnbanned() throws Exception {
		CorePlugin core = start(null);
		PlayList playList = core.getPlayList();
		MediaId zweite = id(core, "Zweite");
		core.getMediaList().score(zweite, IScoreBoard.Score.GOOD);
		String artist = core.getLibrary().getMedia(zweite).getArtistName();

		core.getBannedMedias().banArtist(artist);
		// three picks use up the rotations of three songs and then replay: the banned artist's
		// unrated "Erste" is never among them, its rated "Zweite" is
		Set<MediaId> picked = new HashSet<>();
		for (int i = 0; i < 3; i++) picked.add(playList.next().getId());
		assertEquals(Set.of(zweite, id(core, "Song B")), picked);

		core.getBannedMedias().unbanArtist(artist);
		assertEquals(id(core, "Erste"), playList.next().getId());
	}

	@Test
	void storedStampsLoadedAfterIndexingKeepPlayedOutOfRotations() throws Exception {
		PlayList playList = start(null).getPlayList();
		MediaId first = playList.next().getId();
		MediaId second = playList.next().getId();

		// the library roots are indexed before the stamps are loaded
		CorePlugin core = start(null);
		PlayList again = core.getPlayList();
		again.load(playList.store());
		MediaId third = again.next().getId();
		assertEquals(Set.of(id(core, "Erste"), id(core, "Zweite"), id(core, "Song B")), Set.of(first, second, third));
		// the rotations are used up: the played list gives back the oldest stamps, not new ones
		assertEquals(first, again.next().getId());
		assertEquals(second, again.next().getId());
		assertEquals(3, again.getPlayedMedias().length);
	}
}
