package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.operations.OperationsManager;
import org.eclipse.update.search.IUpdateSearchResultCollector;
import org.eclipse.update.search.UpdateSearchRequest;
import org.eclipse.update.search.UpdateSearchScope;

/**
 * Searches the update sites of the installed features for newer versions and offers to install
 * what it finds.
 */
public class UpdateAction extends Action {

	private final IWorkbenchWindow fWindow;

	public UpdateAction(IWorkbenchWindow window) {
		super("Search for Updates...");
		fWindow = window;
	}

	@Override
	public void run() {
		Shell shell = fWindow.getShell();
		final ArrayList<IFeature> updates = new ArrayList<IFeature>();
		try {
			new ProgressMonitorDialog(shell).run(true, true, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					// The updates category asks the update site that each installed feature names.
					UpdateSearchRequest request = new UpdateSearchRequest(
							UpdateSearchRequest.createDefaultUpdatesSearchCategory(), new UpdateSearchScope());
					try {
						request.performSearch(new IUpdateSearchResultCollector() {
							public void accept(IFeature feature) {
								updates.add(feature);
							}
						}, monitor);
					} catch (CoreException e) {
						throw new InvocationTargetException(e, e.getLocalizedMessage());
					}
				}
			});
		} catch (InvocationTargetException e) {
			handleError(shell, e);
			return;
		} catch (InterruptedException e) {
			return;
		}

		if (updates.isEmpty()) {
			MessageDialog.openInformation(shell, "Update", "There are no updates available.");
			return;
		}
		StringBuilder message = new StringBuilder("The following updates are available:\n");
		for (IFeature feature : updates) {
			message.append("\n").append(feature.getLabel()).append(" ") //$NON-NLS-1$ //$NON-NLS-2$
					.append(feature.getVersionedIdentifier().getVersion());
		}
		message.append("\n\nDo you want to install them?");
		if (!MessageDialog.openQuestion(shell, "Update", message.toString())) {
			return;
		}

		try {
			new ProgressMonitorDialog(shell).run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						IConfiguredSite target = getTargetSite();
						for (IFeature feature : updates) {
							OperationsManager.getOperationFactory()
									.createInstallOperation(target, feature, null, null, null).execute(monitor, null);
						}
					} catch (CoreException e) {
						throw new InvocationTargetException(e, e.getLocalizedMessage());
					}
				}
			});
		} catch (InvocationTargetException e) {
			handleError(shell, e);
			return;
		} catch (InterruptedException e) {
			return;
		}
		if (MessageDialog.openQuestion(shell, "Update",
				"The updates are installed and take effect after a restart. Restart now?")) {
			PlatformUI.getWorkbench().restart();
		}
	}

	/**
	 * The first configured site of the current configuration that accepts new features.
	 */
	private static IConfiguredSite getTargetSite() throws CoreException {
		IConfiguredSite[] sites = SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites();
		for (IConfiguredSite site : sites) {
			if (site.isUpdatable()) {
				return site;
			}
		}
		return sites[0];
	}

	private static void handleError(Shell shell, InvocationTargetException e) {
		EvolutionPlayerUIPlugin.log(e);
		MessageDialog.openError(shell, "Update", "We are sorry but the update failed: " + e.getLocalizedMessage());
	}
}
