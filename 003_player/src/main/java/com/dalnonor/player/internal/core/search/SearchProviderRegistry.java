/*
 * Keeps one shared registry of the search providers contributed to the extension point
 * com.dalnonor.player.core.searchProvider. The list is built once, on the first call to
 * getSearchProviders, and kept for later calls. Each description reads its name, id and icon from
 * its configuration element when it is built. It loads the provider class only when getProvider is
 * first called. Icon URLs are looked up inside the bundle whose name matches the contributor of
 * the extension.
 */
package com.dalnonor.player.internal.core.search;

import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.internal.core.CorePlugin;

import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/***************************************************************************************
 *  The registry for search providers.
 **************************************************************************************/
public class SearchProviderRegistry {

  /**
   * Created lazily by getDefault and null until its first call.
   */
  private static SearchProviderRegistry fgInstance;
  /**
   * Null until ensureRegistered runs; after that it holds an array, empty when the extension point
   * is missing, and is never rebuilt.
   */
  private SearchProviderDescription[] fSearchProviders;

  /***************************************************************************************
   * SearchProviderDescription is the registry description for registered search provider
   **************************************************************************************/
  public static final class SearchProviderDescription {

    private final String fName;
    private final String fId;
    private final IConfigurationElement fElement;
    /**
     * Cached instance created from the element's class attribute; stays null while creation keeps
     * failing.
     */
    private SearchProvider fProvider;
    /**
     * Left null when the contributing bundle cannot be found, or when FileLocator finds nothing at
     * the icon path.
     */
    private URL fImage;

    /*************************************************************************************
     * Search Provider Description REGISTRY for registered search provider
     * 
     * @param element
     *          is the configuration element describing the provider
      ************************************************************************************/
    public SearchProviderDescription(IConfigurationElement element) {
      // Must be assigned before getBundle is called, since getBundle reaches the contributor
      // through fElement.
      fElement = element;
      fName = element.getAttribute("name");
      fId = element.getAttribute("id");
      String iconPath = element.getAttribute("icon");

      Bundle bundle = getBundle();

      if (bundle != null) {
        Path path = new Path(iconPath);
        // Looks the icon path up within the contributing bundle; the null argument passes no
        // override map.
        fImage = FileLocator.find(bundle, path, null);
      }
    }

    /*************************************************************************************
     * Gets name of the search provider
     * 
     ***********************************************************************************
     * @return the name
     ***********************************************************************************/
    public String getName() {
      return fName;
    }

    /*************************************************************************************
     * Gets the id for the search provider
     *
     ***********************************************************************************
     * @return the id
     ***********************************************************************************/
    public String getId() {
      return fId;
    }

    /*************************************************************************************
     * Gets the image of the search provider
     *
     ***********************************************************************************
     * @return the fImage
     ***********************************************************************************/
    public URL getImage() {
      return fImage;
    }

    /*************************************************************************************
     * Returns the provider described by the registry entry, creating it on first use.
     *
     ***********************************************************************************
     * @return the search provider
     ***********************************************************************************/
    public SearchProvider getProvider() {
      // Creation waits until first use, so the provider class is loaded only when needed. After a
      // CoreException the field stays null, so this call returns null and the next call tries
      // again.
      if (fProvider == null) {
        try {
          fProvider = (SearchProvider) fElement.createExecutableExtension("class");
        } catch (CoreException e) {
          CorePlugin.log(e);
        }
      }
      return fProvider;
    }

    /*************************************************************************************
     * getBundle
     *
     ***********************************************************************************
     * @return the bundle declaring the extension, or null
     ***********************************************************************************/
    private Bundle getBundle() {
      // Uses the contributor's name as the bundle symbolic name; Platform.getBundle returns null
      // when no such bundle is installed.
      String namespace = fElement.getDeclaringExtension().getContributor().getName();
      return Platform.getBundle(namespace);
    }
  }// end SearchProviderDescription

  /*************************************************************************************
   *  Returns the shared instance of the SearchProviderRegistry singleton.
   *
   ***********************************************************************************
   * @return SearchProviderRegistry
   ***********************************************************************************/
  public static SearchProviderRegistry getDefault() {
    // The first call creates the instance, and later calls return that same one.
    if (fgInstance == null) {
      fgInstance = new SearchProviderRegistry();
    }
    return fgInstance;
  }

  /*************************************************************************************
   *  Returns an array of the currently registered search providers.
   *
   ***********************************************************************************
   * @return the providers
   ***********************************************************************************/
  public SearchProviderDescription[] getSearchProviders() {
    // Fills the array on first use; the returned array is the cached field itself, shared by all
    // callers.
    ensureRegistered();
    return fSearchProviders;
  }

  /*************************************************************************************
   * Loads the registered search providers, if not done yet.
   *
   ***********************************************************************************/
  private synchronized void ensureRegistered() {
     
    // The early exit limits the scan to one run, and the method is synchronized so concurrent
    // first calls do not both scan.
    if (fSearchProviders != null) { return; }
    IExtensionRegistry registry = Platform.getExtensionRegistry();

    IExtensionPoint point = registry.getExtensionPoint("com.dalnonor.player.core.searchProvider");
    // A missing extension point yields an empty, non-null array, so callers get no null and the
    // scan is not repeated.
    if (point == null) {
      fSearchProviders = new SearchProviderDescription[0];
      return;
    }

    IExtension[] extensions = point.getExtensions();
    ArrayList<SearchProviderDescription> result = new ArrayList<SearchProviderDescription>();
    for (IExtension extension : extensions) {
      for (IConfigurationElement element : extension.getConfigurationElements()) {
        // Only elements named provider become descriptions; any other element in the extension is
        // skipped.
        if (element.getName().equals("provider")) {
          result.add(new SearchProviderDescription(element));
        }
      }
    }
    // Example: two extensions with one provider element each give an array of two descriptions, in
    // the order the registry lists them.
    fSearchProviders = result.toArray(new SearchProviderDescription[result.size()]);
  }

} // end SearchProviderRegistry
