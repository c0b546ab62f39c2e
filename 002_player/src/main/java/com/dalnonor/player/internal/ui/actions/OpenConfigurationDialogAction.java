/*
 * An action that, each time it runs, builds a new startup configuration dialog on the given shell
 * and opens it.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.internal.ui.dialogs.StartupConfigureDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;

public class OpenConfigurationDialogAction extends Action {

    private final Shell fShell;

    public OpenConfigurationDialogAction(Shell shell) {
        super("Open Configuration Dialog...");
        fShell = shell;
    }

    @Override
    public void run() {
        // A fresh dialog is built on every run, so no dialog state carries over between openings.
        StartupConfigureDialog dialog = new StartupConfigureDialog(fShell);
        dialog.open();
    }

}
