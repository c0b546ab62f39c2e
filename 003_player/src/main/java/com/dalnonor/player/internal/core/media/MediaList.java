/*
 * Maps each scored media id to the points of its last score and lets subclasses choose which ids
 * getMedias returns from entries sorted by points. Every access to the map locks on it; score and
 * remove notify listeners while still holding that lock, and remove reports null as the score.
 * getScore turns stored points back into a Score by finding the constant with equal points.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.MediaId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.eclipse.core.runtime.ListenerList;

public abstract class MediaList implements IWritableScoreBoard {

	/**
	 * One entry per scored media; its points are 0 until setPoints is called.
	 */
	protected static final class VoteInfo {
		private final MediaId fMedia;
		private byte fPoints;

		public VoteInfo(MediaId media) {
			fMedia = media;
		}

		public void setPoints(byte points) {
			fPoints = points;
		}

		public byte getPoints() {
			return fPoints;
		}

		public MediaId getMedia() {
			return fMedia;
		}
	}

	public static final byte PLAY_THRESHOLD = 25;

	private final HashMap<MediaId, VoteInfo> fHashTable = new HashMap<MediaId, VoteInfo>();
	private final ListenerList fVoteListeners = new ListenerList();

	@Override
	public void score(MediaId id, IScoreBoard.Score score) {
		synchronized (fHashTable) {
			VoteInfo info = fHashTable.get(id);
			if (info == null) {
				info = new VoteInfo(id);
				fHashTable.put(id, info);
			}
			// Overwrites any earlier score for the id, narrowing the point value to a byte.
			info.setPoints((byte) score.getPoints());
			for (Object listener : fVoteListeners.getListeners()) {
				((IWritableScoreBoard.IScoreListener) listener).scored(id, score);
			}
		}
	}

	@Override
	public void remove(MediaId id) {
		synchronized (fHashTable) {
			VoteInfo remove = fHashTable.remove(id);
			// An unknown id returns without notifying any listener.
			if (remove == null) {
				return;
			}
			for (Object listener : fVoteListeners.getListeners()) {
				((IWritableScoreBoard.IScoreListener) listener).scored(id, null);
			}
		}
	}

	/**
	 * Receives every entry, already sorted by descending points, and picks the ids to return.
	 */
	protected abstract MediaId[] getMedias(VoteInfo[] values);

	@Override
	public MediaId[] getMedias() {
		VoteInfo[] values;
		synchronized (fHashTable) {
			ArrayList<VoteInfo> list = new ArrayList<VoteInfo>(fHashTable.values());
			values = list.toArray(new VoteInfo[list.size()]);
		}
		// Sorted outside the lock on a snapshot, highest points first; the difference of two bytes
		// cannot overflow an int.
		Arrays.sort(values, new Comparator<VoteInfo>() {

			@Override
			public int compare(VoteInfo o1, VoteInfo o2) {
				return o2.getPoints() - o1.getPoints();
			}
		});
		return getMedias(values);
	}

	@Override
	public MediaId[] getAllMedias() {
		VoteInfo[] values;
		synchronized (fHashTable) {
			ArrayList<VoteInfo> list = new ArrayList<VoteInfo>(fHashTable.values());
			values = list.toArray(new VoteInfo[list.size()]);
		}
		Arrays.sort(values, new Comparator<VoteInfo>() {

			@Override
			public int compare(VoteInfo o1, VoteInfo o2) {
				return o2.getPoints() - o1.getPoints();
			}
		});
		ArrayList<MediaId> result = new ArrayList<MediaId>(values.length);
		for (VoteInfo voteInfo : values) {
			result.add(voteInfo.getMedia());
		}
		return result.toArray(new MediaId[result.size()]);
	}

	@Override
	public void clear() {
		// Listeners are not told about cleared entries.
		synchronized (fHashTable) {
			fHashTable.clear();
		}
	}

	@Override
	public int size() {
		synchronized (fHashTable) {
			return fHashTable.size();
		}
	}

	@Override
	public IScoreBoard.Score getScore(MediaId id) {
		byte points = getPoints(id);
		// -1 from getPoints means the id has no entry.
		if (points == -1) {
			return null;
		}
		return getScoreForPoints(points);
	}

	protected IScoreBoard.Score getScoreForPoints(int points) {
		for (IScoreBoard.Score score : IScoreBoard.Score.values()) {
			if (score.getPoints() == points) {
				return score;
			}
		}
		// Points that match no Score constant also give null.
		return null;
	}

	@Override
	public byte getPoints(MediaId id) {
		synchronized (fHashTable) {
			VoteInfo vote = fHashTable.get(id);
			if (vote == null) {
				// -1 signals a missing entry to getScore.
				return -1;
			}
			return vote.getPoints();
		}
	}

	@Override
	public boolean contains(MediaId mediaId) {
		synchronized (fHashTable) {
			return fHashTable.containsKey(mediaId);
		}
	}

	public void addScoreListener(IScoreListener listener) {
		fVoteListeners.add(listener);
	}

	public void removeScoreListener(IScoreListener listener) {
		fVoteListeners.remove(listener);
	}

	public abstract String getVerifierId(MediaId id);
}
