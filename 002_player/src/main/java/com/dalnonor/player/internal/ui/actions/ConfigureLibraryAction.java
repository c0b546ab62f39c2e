package com.dalnonor.player.internal.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Opens the preference dialog on the Library page.
 */
public class ConfigureLibraryAction extends Action {

	private static final String LIBRARY_PAGE_ID = "com.dalnonor.player.preferences.page.library"; //$NON-NLS-1$

	public ConfigureLibraryAction() {
		super("Configure Library...");
	}

	@Override
	public void run() {
		PreferencesUtil.createPreferenceDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
				LIBRARY_PAGE_ID, new String[] { LIBRARY_PAGE_ID }, null).open();
	}
}
