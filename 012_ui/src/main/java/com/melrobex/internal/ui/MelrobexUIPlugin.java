package com.melrobex.internal.ui;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MelrobexUIPlugin extends AbstractUIPlugin {
  
  public static final String PLUGIN_ID = "com.melrobex.ui"; //$NON-NLS-1$
  private static MelrobexUIPlugin plugin;
  
  public MelrobexUIPlugin() {
    super();
  }
  
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    // Set only after super.start succeeds, so getDefault() stays null if startup fails.
    plugin = this;
  }
  
  @Override
  public void stop(BundleContext context) throws Exception {
    // Cleared before super.stop; from then on getDefault() returns null.
    plugin = null;
    super.stop(context);
  }
  
  /**
   * Returns the shared plug-in instance.
   */
  public static MelrobexUIPlugin getDefault() {
    return plugin;
  }
  
  /**
   * Returns an image descriptor for the image file at the given path in this plug-in.
   */
  public static ImageDescriptor getImage(String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }
  
  /**
   * Logs the exception as an error to the default plug-in log.
   */
  public static void log(Throwable exception) {
    // Works only while the plug-in is started, because getDefault() is null outside start/stop.
    getDefault().getLog().log(new Status(Status.ERROR, PLUGIN_ID, exception.getLocalizedMessage(), exception));
  }
}
