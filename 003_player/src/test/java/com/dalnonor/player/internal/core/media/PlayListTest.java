package com.dalnonor.player.internal.core.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.CoreTestSupport;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class PlayListTest {

	@BeforeAll
	static void registry() throws Exception {
		CoreTestSupport.startRegistry();
	}

	@Test
	void nextSkipsPlayedAndZeroScoredAndStoredStampsSurviveRestart(@TempDir File root) throws Exception {
		CoreTestSupport.copy(root, "m1.mp3");
		CoreTestSupport.copy(root, "m2.mp3");
		CoreTestSupport.copy(root, "sub/b1.mp3");

		CorePlugin core = new CorePlugin();
		PlayList playList = core.getPlayList();
		core.getLibrary().addRoot(root);
		CoreTestSupport.join(core.getLibrary());
		LocalMediaInfo[] medias = core.getLibrary().getMedias();
		MediaId erste = CoreTestSupport.song(medias, "Erste").getId();
		MediaId zweite = CoreTestSupport.song(medias, "Zweite").getId();
		MediaId songB = CoreTestSupport.song(medias, "Song B").getId();
		core.getMediaList().score(songB, IScoreBoard.Score.VERY_BAD);

		MediaId first = playList.next().getId();
		MediaId second = playList.next().getId();
		assertNotEquals(first, second);
		assertEquals(Set.of(erste, zweite), Set.of(first, second));
		// rotations used up: the oldest played media comes back, the zero-scored one never does
		assertEquals(first, playList.next().getId());

		Document document = playList.store();

		// next start, as the UI plug-in does it: load the stamps, then index the library roots
		CorePlugin restarted = new CorePlugin();
		PlayList again = restarted.getPlayList();
		again.load(document);
		assertEquals(2, again.getPlayedMedias().length);
		restarted.getLibrary().addRoot(root);
		CoreTestSupport.join(restarted.getLibrary());

		assertEquals(songB, again.next().getId());
		assertEquals(second, again.next().getId());
	}
}
