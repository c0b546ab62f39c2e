/*
 * Shows a folder picker over the active workbench window and passes the chosen folder to the
 * library as a new root; the dialog text says the folder and its subfolders are searched for
 * media.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.ILibrary;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class AddFolderToLibraryAction extends Action {

	private final ILibrary fLibrary;

	public AddFolderToLibraryAction(final ILibrary library) {
		super("Add Folder...");
		fLibrary = library;
	}

	@Override
	public void run() {

		// create a file dialog
		final Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getShell();
		final DirectoryDialog fileDialog = new DirectoryDialog(shell, SWT.NONE);

		// configure
		fileDialog
				.setMessage("Select a folder to add to your library. The player will search for media files inside the selected folder and its subfolders.");

		// open the dialog
		final String result = fileDialog.open();
		// open() returns null when the dialog is cancelled, so nothing is added in that case.
		if (result != null) {
			// add the directory to the library
			fLibrary.addRoot(new File(result));
		}

	}
}
