package com.dalnonor.player.internal.core.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dalnonor.player.core.media.IScoreBoard.Score;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.internal.core.CoreTestSupport;
import com.dalnonor.player.internal.core.network.Client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScoreBoardTest {

	@BeforeAll
	static void registry() throws Exception {
		CoreTestSupport.startRegistry();
	}

	@Test
	void votesAreKeptReportedAndSharedBestFirst(@TempDir File root) throws Exception {
		CoreTestSupport.copy(root, "m1.mp3");
		CoreTestSupport.copy(root, "m2.mp3");
		Library library = new Library(true);
		library.addRoot(root);
		Client client = new Client(0, UUID.randomUUID(), -1, null, 2048, library);
		LocalMediaInfo[] medias = library.getMedias();
		MediaId erste = CoreTestSupport.song(medias, "Erste").getId();
		MediaId zweite = CoreTestSupport.song(medias, "Zweite").getId();
		MediaId elsewhere = new MediaId(42);

		MediaList votes = client.getScoreBoard();
		List<String> heard = new ArrayList<>();
		votes.addScoreListener((id, score) -> heard.add(id + "=" + score));
		votes.score(erste, Score.GOOD);
		votes.score(zweite, Score.VERY_GOOD);
		votes.score(elsewhere, Score.MEDIUM);

		assertEquals(75, votes.getPoints(erste));
		assertEquals(Score.GOOD, votes.getScore(erste));
		assertEquals(-1, votes.getPoints(new MediaId(7)));
		assertNull(votes.getScore(new MediaId(7)));
		// only medias of the local library are offered to peers, best first
		assertArrayEquals(new MediaId[] { zweite, erste }, votes.getMedias());
		assertArrayEquals(new MediaId[] { zweite, erste, elsewhere }, votes.getAllMedias());

		votes.score(erste, Score.BAD);
		assertEquals(25, votes.getPoints(erste));
		votes.remove(erste);
		assertFalse(votes.contains(erste));
		assertEquals(List.of(erste + "=GOOD", zweite + "=VERY_GOOD", elsewhere + "=MEDIUM", erste + "=BAD",
				erste + "=null"), heard);

		// MP3s without a music provider are shared only while the all-music verifier is enabled
		client.disabledVerifier(MusicProviderRegistry.ALL_MUSIC_PROVIDER);
		assertEquals(0, votes.getMedias().length);
	}
}
