/*
 * Keeps played songs as a doubly linked chain with a cursor, so the controller can step back and
 * forth through them. add links the new song after the cursor and moves onto it, goBack and
 * goForward move the cursor, and each move tells listeners which song is now under it. Adding
 * after stepping back replaces what lay ahead: with A, B, C and the cursor back at A, adding D
 * leaves A, D.
 */
package com.dalnonor.player.internal.ui.player;

import com.dalnonor.player.core.media.LocalMediaInfo;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;

public class PlayHistory {
	
	private static class HistoryElement {
		public LocalMediaInfo song;
		public HistoryElement previous;
		public HistoryElement next;
	}
	
	public interface IPlayHistoryListener {
		public void forward(LocalMediaInfo song);
		public void backward(LocalMediaInfo song);
	}
	
	private HistoryElement fCurrent;
	private final ListenerList fPlayHistoryListeners;

	public PlayHistory() {
		fPlayHistoryListeners = new ListenerList();
	}

	/**
	 * False for an empty history as well as at the first entry.
	 */
	public boolean hasPrevious() {
		if (fCurrent == null) return false;
		if (fCurrent.previous != null)
			return true;
		return false;
	}

	public boolean hasNext() {
		if (fCurrent == null) return false;
		if (fCurrent.next != null)
			return true;
		return false;
	}

	public void add(LocalMediaInfo song) {
		HistoryElement ele = new HistoryElement();
		ele.song = song;

		if (fCurrent == null) {
			fCurrent = ele;
		} else {
			fCurrent.next = ele;
			ele.previous = fCurrent;
			fCurrent = ele;
		}
		notifyForward(fCurrent.song);
	}

	public void goBack() {
		// Callers must check hasPrevious first; Assert.isLegal throws IllegalArgumentException
		// otherwise.
		Assert.isLegal(hasPrevious());
		fCurrent = fCurrent.previous;
		notifyBack(fCurrent.song);
	}
	
	public void goForward() {
		Assert.isLegal(hasNext());
		fCurrent = fCurrent.next;
		notifyForward(fCurrent.song);
	}

	public LocalMediaInfo getCurrent() {
		if (fCurrent == null) return null;
		return fCurrent.song;
	}

	public void addListener(IPlayHistoryListener listener) {
		fPlayHistoryListeners.add(listener);
	}

	public void removeListener(IPlayHistoryListener listener) {
		fPlayHistoryListeners.remove(listener);
	}

	private void notifyBack(LocalMediaInfo song) {
		// Listeners are called directly, so an exception from one stops the rest and reaches the
		// caller.
		for (final Object l : fPlayHistoryListeners.getListeners()) {
			final IPlayHistoryListener listener = (IPlayHistoryListener) l;
			listener.backward(song);
		}
	}
	
	private void notifyForward(LocalMediaInfo song) {
		for (final Object l : fPlayHistoryListeners.getListeners()) {
			final IPlayHistoryListener listener = (IPlayHistoryListener) l;
			listener.forward(song);
		}
	}

}
