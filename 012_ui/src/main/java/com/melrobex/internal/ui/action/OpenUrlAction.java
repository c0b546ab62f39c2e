package com.melrobex.internal.ui.action;

import com.melrobex.internal.ui.MelrobexImages;
import com.melrobex.internal.ui.MelrobexUIPlugin;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;

public class OpenUrlAction extends Action {

  private final URL fUrl;

  public OpenUrlAction(URL url, String actionName) {
    super(actionName);
    setImageDescriptor(MelrobexImages.getIconDescriptor());
    fUrl = url;
  }

  /**
   * Opens the URL in the workbench's external browser. A CoreException is reported in an error
   * dialog rather than thrown.
   */
  @Override
  public void run() {
    try {
      IWebBrowser browser = PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser();
      browser.openURL(fUrl);
    } catch (CoreException e) {
      // Unwraps the CoreException so the dialog shows the underlying cause, when there is one.
      handleError(e.getCause() != null ? e.getCause() : e);
    }
  }

  protected void handleError(Throwable t) {
    IStatus status = new Status(IStatus.ERROR, MelrobexUIPlugin.PLUGIN_ID, t.getLocalizedMessage(), t);
    ErrorDialog.openError(getShell(), getText(), "Could not retrieve information about current album.", status);
  }

  private Shell getShell() {
    return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
  }
}
