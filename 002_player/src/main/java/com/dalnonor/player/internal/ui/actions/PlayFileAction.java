/*
 * Lets the user open one or more media files from disk. Each file that yields media is added to
 * the library and pushed onto the player, and then the player moves to the next song. The dialog's
 * filter is built from the file extensions of every registered media info provider.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.MediaInfoProvider;
import com.dalnonor.player.internal.core.media.MediaInfoProviderRegistry;
import com.dalnonor.player.ui.musicplayer.IMusicPlayerController;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class PlayFileAction extends Action {
	
	private final ILibrary fLibrary;
	private final IMusicPlayerController fPlayer;
	
	public PlayFileAction(final ILibrary library, final IMusicPlayerController player) {
		super();
		setText("Open Files...");
		this.fLibrary = library;
		this.fPlayer = player;
	}
	
	@Override
	public void run() {
		final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		final FileDialog dialog = new FileDialog(shell, SWT.OPEN | SWT.MULTI);
		dialog.setText("Open Files");
		// Joins every provider extension into one pattern, so providers offering "x" and "y" give
		// "*.x;*.y". The semicolon is added only when the string is already non-empty, which
		// avoids a leading separator.
		String extensions = "";
		for (final MediaInfoProvider provider : MediaInfoProviderRegistry.getDefault()
				.getProviders()) {
			for (final String ext : provider.getFileExtensions()) {
				if (extensions.length() != 0) {
					extensions = extensions + ";";
				}
				extensions = extensions + "*." + ext;
			}
		}
		dialog.setFilterExtensions(new String[] { extensions });
		final String selected = dialog.open();
		// open() returns null on cancel. The full multi-file selection is read from
		// getFilterPath() and getFileNames(), not from this return value.
		if (selected == null) { return; }
		final ArrayList<LocalMediaInfo> infos = createInfos(dialog.getFilterPath(),
				dialog.getFileNames());
		// When no selected file yields media, nothing is added and next() is not called.
		if (infos.isEmpty()) { return; }
		for (final LocalMediaInfo media : infos) {
			this.fLibrary.addMedia(media);
			this.fPlayer.pushSong(media);
		}
		this.fPlayer.next();
	}
	
	/**
	 * Resolves each name against the dialog's directory and keeps, in selection order, only the
	 * files for which MediaInfo.create returns non-null.
	 */
	private ArrayList<LocalMediaInfo> createInfos(final String path, final String[] fileNames) {
		final ArrayList<LocalMediaInfo> infos = new ArrayList<LocalMediaInfo>();
		for (final String fileName : fileNames) {
			final File file = new File(path, fileName);
			final LocalMediaInfo media = MediaInfo.create(file);
			if (media != null) {
				infos.add(media);
			}
		}
		return infos;
	}
}
