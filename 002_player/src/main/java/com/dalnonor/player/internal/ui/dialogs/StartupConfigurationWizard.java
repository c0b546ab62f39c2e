/*
 * Runs a four-page setup wizard in order: a welcome text, sharing settings, library folders and a
 * closing text. Only the sharing and library pages hold settings, each through a configuration
 * block that its createControl builds. The wizard keeps references to those two pages so that
 * performFinish can ask each block to apply its values. performFinish therefore depends on both
 * pages' controls having been created first.
 */
package com.dalnonor.player.internal.ui.dialogs;

import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.preferences.LibraryConfigurationBlock;
import com.dalnonor.player.internal.ui.preferences.SharingConfigurationBlock;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class StartupConfigurationWizard extends Wizard {

	/**
	 * Kept as fields only so performFinish can reach the two pages that carry settings.
	 */
	private final SharingPage fSharingPage;
	private final LibraryPage fLibraryPage;

	public StartupConfigurationWizard() {
		setWindowTitle("Evolution Player Setup");
		// The order of addPage calls is the order in which the pages appear.
		addPage(new WelcomPage());
		fSharingPage = new SharingPage();
		addPage(fSharingPage);
		fLibraryPage = new LibraryPage();
		addPage(fLibraryPage);
		addPage(new OutroPage());
	}

	@Override
	public boolean performFinish() {
		// Sharing settings are applied before library settings, and the method always returns
		// true, so finishing is never refused.
		fSharingPage.performFinish();
		fLibraryPage.performFinish();
		return true;
	}

	private static class WelcomPage extends WizardPage {

		protected WelcomPage() {
			super("Evolution Player Setup");
			setTitle("Evolution Player Setup");
			setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/logo-small.png"));
		}

		@Override
		public void createControl(Composite parent) {
			// Must run before the convert...InCharsToPixels calls, which measure from the parent's
			// font.
			initializeDialogUnits(parent);
			Composite composite = new Composite(parent, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// A height of 15 text lines, the same value used on the other three pages.
			layoutData.heightHint = convertHeightInCharsToPixels(15);
			composite.setLayoutData(layoutData);
			GridLayout layout = new GridLayout(1, false);
			layout.verticalSpacing = 20;
			composite.setLayout(layout);

			Label title = new Label(composite, SWT.WRAP);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			// A width hint of 75 characters on a wrapping label makes the text wrap instead of
			// growing into one long line.
			layoutData.widthHint = convertWidthInCharsToPixels(75);
			title.setLayoutData(layoutData);
			title.setText("Welcome to the Evolution Player!");

			Label text1 = new Label(composite, SWT.WRAP);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			layoutData.widthHint = convertWidthInCharsToPixels(75);
			text1.setLayoutData(layoutData);
			text1
					.setText("This wizard will help you to setup the Evolution Player. "
							+
							"You can configure how the Evolution Player shares files with other users "
							+
							"and you can tell the Evolution Player where to find your local music library. "
							+
							"You can later change any of this settings under File > Preferences if you wish to.");

			Label label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			label.setText("Press Next to start the setup.");

			setControl(composite);
		}
	}

	/**
	 * Shows the sharing settings block and applies it when the wizard finishes.
	 */
	private final class SharingPage extends WizardPage {

		private SharingConfigurationBlock fConfigurationBlock;

		protected SharingPage() {
			super("Sharing Configuration");
			setTitle("Sharing Configuration");
			setMessage("You can change how the Evolution Player shares songs with other users on this page.");
			setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/cc-logo-small.png"));
		}

		@Override
		public void createControl(Composite parent) {
			initializeDialogUnits(parent);
			Composite composite = new Composite(parent, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.heightHint = convertHeightInCharsToPixels(15);
			composite.setLayoutData(layoutData);
			composite.setLayout(new GridLayout(1, false));

			// The block exists only after this runs, so calling performFinish before createControl
			// would dereference a null field.
			fConfigurationBlock = new SharingConfigurationBlock(null);
			fConfigurationBlock.createContent(composite);

			setControl(composite);
		}

		public void performFinish() {
			// Delegates to the block, which applies the values entered on this page.
			fConfigurationBlock.performOk();
		}
	}

	/**
	 * Shows the library folder settings block and applies it when the wizard finishes.
	 */
	private static class LibraryPage extends WizardPage {

		private LibraryConfigurationBlock fConfigurationBlock;

		protected LibraryPage() {
			super("Library Configuration");
			setTitle("Library Configuration");
			setMessage("The Evolution Player will search in all folders in your library for music files. " +
					"Click the 'Add' button to add a folder to your library.");
		}

		@Override
		public void createControl(Composite parent) {
			initializeDialogUnits(parent);
			Composite composite = new Composite(parent, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.heightHint = convertHeightInCharsToPixels(15);
			composite.setLayoutData(layoutData);
			composite.setLayout(new GridLayout(1, false));

			// As on the sharing page, the block is created here and not in the constructor.
			fConfigurationBlock = new LibraryConfigurationBlock();
			fConfigurationBlock.createContent(composite);

			setControl(composite);
		}

		public void performFinish() {
			fConfigurationBlock.performOk();
		}

	}

	/**
	 * Closing page with static text only; it contributes nothing to performFinish.
	 */
	private static class OutroPage extends WizardPage {

		protected OutroPage() {
			super("Evolution Player Setup");
			setTitle("Evolution Player Setup");
			setImageDescriptor(EvolutionPlayerUIPlugin.getImageDescriptor("icons/full/objects/logo-small.png"));
		}

		@Override
		public void createControl(Composite parent) {
			initializeDialogUnits(parent);
			Composite composite = new Composite(parent, SWT.NONE);
			GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			layoutData.heightHint = convertHeightInCharsToPixels(15);
			composite.setLayoutData(layoutData);
			GridLayout layout = new GridLayout(1, false);
			layout.verticalSpacing = 20;
			composite.setLayout(layout);

			Label title = new Label(composite, SWT.WRAP);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			layoutData.widthHint = convertWidthInCharsToPixels(75);
			title.setLayoutData(layoutData);
			title.setText("This is the end of the setup wizard.");

			Label text1 = new Label(composite, SWT.WRAP);
			layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			layoutData.widthHint = convertWidthInCharsToPixels(75);
			text1.setLayoutData(layoutData);
			text1
					.setText("Thank you for using the Evolution Player. " +
							"If you find any problems while using the Evolution Player feel free to report an issue. " +
							"See the Help > Report Issue menu entry. " +
							"You can return to this wizard any time through the File > Open Configuration Dialog menu entry.");

			Label label = new Label(composite, SWT.NONE);
			label.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false));
			label.setText("The Evolution Player Team");

			setControl(composite);
		}
	}
}
