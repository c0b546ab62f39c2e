/*
 * A search action whose enabled state follows the library: enabled while it holds media, kept in
 * step by a listener on additions and removals.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.media.LibraryListenerAdapter;

public class LibraryAction extends SearchAction {

	private final ILibrary fLibrary;

	public LibraryAction() {
		fLibrary = EvolutionPlayerCore.getLibrary();
		setEnabled(!fLibrary.isEmpty());
		fLibrary.addLibraryListener(new LibraryListenerAdapter() {
			public void mediaAdded(MediaInfo media) {
				// An addition can only make the library non-empty, so there is no need to query it
				// here.
				if (!isEnabled()) {
					setEnabled(true);
				}
			}

			public void mediaRemoved(MediaInfo media) {
				setEnabled(!fLibrary.isEmpty());
			}
		});
	}
}
