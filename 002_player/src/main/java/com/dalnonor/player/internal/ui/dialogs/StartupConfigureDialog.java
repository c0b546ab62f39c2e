/*
 * Wizard dialog that hosts a new StartupConfigurationWizard under the given parent shell.
 */
package com.dalnonor.player.internal.ui.dialogs;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class StartupConfigureDialog extends WizardDialog {

	public StartupConfigureDialog(Shell parentShell) {
		super(parentShell, new StartupConfigurationWizard());
	}
}
