/*
 * Builds a filtered selection dialog whose list is filled by handing the typed pattern to search
 * providers, then narrowed by a star pattern and by checkable match filters. The constructor
 * restores which filters and providers were switched off from the plugin's dialog settings, and
 * close() writes both back as colon-joined id lists. On each pattern change, createFilter builds a
 * StarItemsFilter, and fillContentProvider asks every chosen provider to search if at least one of
 * them can handle the pattern. View-menu check actions toggle providers or filters and re-run
 * applyFilter. Subclasses supply the history and filter-store keys, the search type and optionally
 * the filter actions, and setLabelProvider must be called before items are named or sorted.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.search.IStringSearchPattern;
import com.dalnonor.player.core.media.search.SearchMatch;
import com.dalnonor.player.core.media.search.SearchProvider;
import com.dalnonor.player.core.media.search.SearchType;
import com.dalnonor.player.internal.core.search.SearchProviderRegistry;
import com.dalnonor.player.internal.core.search.SearchProviderRegistry.SearchProviderDescription;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.internal.ui.search.LocalMediaSearchProvider;
import com.dalnonor.player.ui.dialogs.IFilteredSelectionDialog;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

/**
 * The listed items are the SearchMatch results from providers; the label provider given to
 * setLabelProvider both names and sorts them.
 */
public abstract class ExistingElementSelectionDialog<E>  extends FilteredItemsSelectionDialog implements IFilteredSelectionDialog<E> {

    /**
     * Names the settings section that the constructor reads and close() writes; it holds disabled
     * provider ids in a colon-separated "providers" entry, and being constant it is shared by
     * every subclass.
     */
    private static final String DISABLED_SEARCH_PROVIDERS_KEY = "disabled.search.providers"; //$NON-NLS-1$

    /**
     * A check-box menu item tied to one SearchMatchFilter: it starts checked, and while it is
     * unchecked, matches its filter handles are hidden. The dialog constructor calls setDialog on
     * each action before the action can reach the menu.
     */
    protected static final class ToggleFilterAction extends Action {

        private final SearchMatchFilter fFilter;
        private ExistingElementSelectionDialog<?> fDialog;

        public ToggleFilterAction(String name, ImageDescriptor image, SearchMatchFilter filter) {
            super(name, AS_CHECK_BOX);
            fFilter = filter;
            if (image != null) {
                setImageDescriptor(image);
            }
            setChecked(true);
        }

        /**
         * The check state has already flipped when run is called, so re-applying the filter lets
         * StarItemsFilter.accept see the new state.
         */
        @Override
        public void run() {
            fDialog.applyFilter();
        }

        public SearchMatchFilter getFilter() {
            return fFilter;
        }

        void setDialog(ExistingElementSelectionDialog<?> dialog) {
            fDialog = dialog;
        }

    }

    /**
     * A category of matches: handels says whether the filter governs a match, and getId is the key
     * saved while the filter is off, so an id containing ':' would be split apart when read back.
     */
    protected static abstract class SearchMatchFilter {

        public abstract boolean handels(SearchMatch match);

        public abstract String getId();
    }

    /**
     * Matches element names against the typed pattern with a leading wildcard added, and drops any
     * SearchMatch governed by an unchecked filter.
     */
    private final class StarItemsFilter extends ItemsFilter {

        private final ArrayList<ToggleFilterAction> fFilterActions;

        public StarItemsFilter(String pattern, ArrayList<ToggleFilterAction> filterActions) {
            fFilterActions = filterActions;
            // For example, " rock " becomes "*rock", while "?ock" and "*rock" are kept as typed;
            // an empty pattern gets no star.
            pattern = pattern.trim();
            if (pattern.length() > 0 && !pattern.startsWith("*") && !pattern.startsWith("?")) {
                pattern = "*" + pattern;
            }
            patternMatcher.setPattern(pattern);
        }

        @Override
        public boolean isConsistentItem(Object item) {
            return true;
        }

        @Override
        public boolean matchItem(Object item) {
            if (item instanceof SearchMatch) {
                if (!accept((SearchMatch)item)) {
                    return false;
                }
            }
            // Items that pass the filter check, and items that are not SearchMatch, are tested by
            // their label text.
            String name = getElementName(item);
            return matches(name);
        }

        /**
         * Returning false tells the base dialog it cannot narrow the previous results in place, so
         * each pattern change runs a new search through fillContentProvider.
         */
        @Override
        public boolean isSubFilter(ItemsFilter filter) {
            return false;
        }

        /**
         * Never reporting equality means re-applying the filter after a menu toggle is never
         * skipped as unchanged.
         */
        @Override
        public boolean equalsFilter(ItemsFilter filter) {
            return false;
        }

        /**
         * A match is rejected if any filter that handles it is unchecked, and filters that don't
         * handle it have no say, so with no governing filter (or an empty list) it is accepted.
         * E.g. two filters handle a match, one checked and one not: true & true & false gives
         * false.
         */
        private boolean accept(SearchMatch match) {
            boolean result = true;
            for (ToggleFilterAction filterAction : fFilterActions) {
                if (filterAction.getFilter().handels(match)) {
                    result &= filterAction.isChecked();
                }
            }
            return result;
            
        }
    }

    /**
     * A check-box menu item for one registered provider: its first state mirrors
     * fDisabledProviders, and toggling it updates that set and re-filters.
     */
    private class EnableProviderActon extends Action {

        private final SearchProviderDescription fProvider;

        public EnableProviderActon(SearchProviderDescription provider) {
            super(provider.getName(), SWT.CHECK);
            fProvider = provider;
            setChecked(isEnabledProvider(provider));
            URL imageUrl = provider.getImage();
            if (imageUrl != null) {
                setImageDescriptor(ImageDescriptor.createFromURL(imageUrl));
            }
        }

        @Override
        public void run() {
            setEnabledSearchProvider(fProvider, isChecked());
        }

    }

    /**
     * Null until setLabelProvider is called; getElementName and the comparator both read it.
     */
    private ILabelProvider fLabelProvider;

    /**
     * When false, only a local media provider is searched and no provider toggles appear in the
     * view menu.
     */
    private final boolean fSearchEnabled;

    /**
     * Ids of providers switched off: loaded in the constructor, changed by EnableProviderActon,
     * saved in close().
     */
    private final HashSet<String> fDisabledProviders;

    /**
     * The filter actions obtained once from getFilterActions; the same list is handed to every
     * StarItemsFilter, so check states take effect at match time.
     */
    private final ArrayList<ToggleFilterAction> fFilterActions;

    public ExistingElementSelectionDialog(Shell shell, boolean multi, boolean searchEnabled) {
        super(shell, multi);
        setShellStyle(SWT.SHELL_TRIM | SWT.APPLICATION_MODAL);

        // Both loadDisabledFilters (through the abstract getFilterStoreKey) and getFilterActions
        // run inside this constructor, before any subclass field initializers, so overrides must
        // not depend on subclass fields.
        HashSet<String> disabledFilters = loadDisabledFilters();
        fFilterActions = getFilterActions();
        for (ToggleFilterAction filterAction : fFilterActions) {
            filterAction.setDialog(this);
            // A filter stays checked unless its id was saved as disabled.
            if (disabledFilters.contains(filterAction.getFilter().getId())) {
                filterAction.setChecked(false);
            }
        }

        fSearchEnabled = searchEnabled;

        setSeparatorLabel("");
        fDisabledProviders = new HashSet<String>();
        IDialogSettings section = EvolutionPlayerUIPlugin.getDefault().getDialogSettings().getSection(
                DISABLED_SEARCH_PROVIDERS_KEY);
        if (section != null) {
            // The value is the colon-joined list written by close(); for example, "a:b" restores
            // the ids "a" and "b".
            for (String id : section.get("providers").split(":")) {
                fDisabledProviders.add(id);
            }
        }
    }

    /**
     * By default there are no filters; subclasses override this to add menu toggles, and the list
     * returned here is kept for the dialog's lifetime.
     */
    protected ArrayList<ToggleFilterAction> getFilterActions() {
        return new ArrayList<ToggleFilterAction>();
    }

    /**
     * Saves the provider set and the filter states before the base close, so the next dialog
     * starts from them; the provider section is shared by all subclasses, while filters use each
     * subclass's own key.
     */
    @Override
    public boolean close() {
        IDialogSettings section = EvolutionPlayerUIPlugin.getDefault().getDialogSettings().getSection(
                DISABLED_SEARCH_PROVIDERS_KEY);
        if (section == null) {
            section = EvolutionPlayerUIPlugin.getDefault().getDialogSettings().addNewSection(DISABLED_SEARCH_PROVIDERS_KEY);
        }
        StringBuilder value = new StringBuilder();
        // HashSet order is arbitrary, so the stored order can vary; only membership matters when
        // the value is read back.
        for (String providerId : fDisabledProviders) {
            if (value.length() != 0) {
                value.append(':');
            }
            value.append(providerId);
        }
        section.put("providers", value.toString());
        storeDisabledFilters();
        return super.close();
    }

    /**
     * Only unchecked filters are written, so a filter with no saved id starts checked.
     */
    private void storeDisabledFilters() {
        IDialogSettings section = EvolutionPlayerUIPlugin.getDefault().getDialogSettings().getSection(getFilterStoreKey());
        if (section == null) {
            section = EvolutionPlayerUIPlugin.getDefault().getDialogSettings().addNewSection(getFilterStoreKey());
        }
        StringBuilder value = new StringBuilder();
        for (ToggleFilterAction filterAction : fFilterActions) {
            if (!filterAction.isChecked()) {
                if (value.length() != 0) {
                    value.append(':');
                }
                value.append(filterAction.getFilter().getId());
            }
        }
        section.put("filters", value.toString());
    }

    /**
     * When no section was saved, every filter starts enabled.
     */
    private HashSet<String> loadDisabledFilters() {
        HashSet<String> result = new HashSet<String>();
        IDialogSettings section = EvolutionPlayerUIPlugin.getDefault().getDialogSettings().getSection(getFilterStoreKey());
        if (section == null) {
            return result;
        }
        for (String id : section.get("filters").split(":")) {
            result.add(id);
        }
        return result;
    }

    @Override
    protected Control createExtendedContentArea(Composite parent) {
        // No extra details area is added below the list.
        return null;
    }

    @Override
    protected ItemsFilter createFilter() {
        // The cast relies on the pattern control being a Text.
        String filterPattern = ((Text) getPatternControl()).getText();
        return new StarItemsFilter(filterPattern, fFilterActions);
    }

    /**
     * Each subclass gets its own section under getSelectionHistoryKey, created on first use, for
     * the base dialog's history and settings.
     */
    @Override
    protected IDialogSettings getDialogSettings() {
        final IDialogSettings section = EvolutionPlayerUIPlugin.getDefault().getDialogSettings().getSection(
                getSelectionHistoryKey());
        if (section != null) {
            return section;
        }
        return EvolutionPlayerUIPlugin.getDefault().getDialogSettings().addNewSection(getSelectionHistoryKey());
    }

    /**
     * Providers run only if at least one accepts the pattern; when one does, every provider from
     * getSearchProviders is asked, and results are added in provider order.
     */
    @Override
    protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter, IProgressMonitor progressMonitor)
            throws CoreException {
        if (hasSearchRequest(itemsFilter.getPattern())) {
            for (final SearchProvider searchProvider : getSearchProviders()) {
                // Each provider gets one unit of the parent monitor, labelled with its name while
                // it runs.
                final SubProgressMonitor monitor = new SubProgressMonitor(progressMonitor, 1);
                monitor.beginTask("Searching with " + searchProvider.getName(), 1); //$NON-NLS-1$
                // This one-element holder lets the anonymous runnable pass its result out. It starts
                // empty, so a provider that throws adds nothing; a null result also becomes an empty
                // array.
                final SearchMatch[][] results = { new SearchMatch[0] };
                // A provider that throws is logged in handleException, and the loop goes on to the
                // next provider.
                SafeRunner.run(new ISafeRunnable() {
                    public void run() throws Exception {
                        SearchMatch[] searchResult = searchProvider.search(new IStringSearchPattern() {
                            public String getPattern() {
                                // The pattern is read from the filter this fill was started for,
                                // not from the text field.
                                return itemsFilter.getPattern();
                            }

                            public SearchType getType() {
                                return getSearchType();
                            }
                        }, monitor);
                        if (searchResult == null) {
                            results[0] = new SearchMatch[0];
                        } else {
                            results[0] = searchResult;
                        }

                    }

                    public void handleException(Throwable exception) {
                        EvolutionPlayerUIPlugin.log(exception);
                    }
                });
                monitor.done();
                // Adding through the content provider with the filter keeps only items that
                // matchItem accepts.
                for (SearchMatch result : results[0]) {
                    contentProvider.add(result, itemsFilter);
                }
            }
        }

    }

    /**
     * Names this subclass's settings section used by getDialogSettings.
     */
    protected abstract String getSelectionHistoryKey();

    /**
     * Passed along with every pattern to providers, both to canHandle and to search.
     */
    protected abstract SearchType getSearchType();
    
    /**
     * Key of the section holding this subclass's disabled filter ids; it is read in the
     * constructor and written in close(), so it must stay stable.
     */
    protected abstract String getFilterStoreKey();

    /**
     * With search disabled, a new LocalMediaSearchProvider is the only provider. Otherwise every
     * registered provider not switched off is used, except the registry entry with the local media
     * id, which is never in this list.
     */
    protected SearchProvider[] getSearchProviders() {
        if (!fSearchEnabled) {
            return new SearchProvider[] {new LocalMediaSearchProvider()};
        }
        SearchProviderDescription[] descriptors = SearchProviderRegistry.getDefault().getSearchProviders();
        ArrayList<SearchProvider> result = new ArrayList<SearchProvider>();
        for (SearchProviderDescription provider : descriptors) {
            if (isEnabledProvider(provider) && !"com.dalnonor.player.ui.localMediaSearchProvider".equals(provider.getId())) { //$NON-NLS-1$
                result.add(provider.getProvider());
            }
        }
        return result.toArray(new SearchProvider[result.size()]);
    }

    /**
     * Menu order is provider toggles, separator, filter toggles, separator, then the base dialog's
     * own entries.
     */
    @Override
    protected void fillViewMenu(IMenuManager menuManager) {
        if (fSearchEnabled) {
            SearchProviderDescription[] providers = SearchProviderRegistry.getDefault().getSearchProviders();
            for (SearchProviderDescription provider : providers) {
                if (!"com.dalnonor.player.ui.localMediaSearchProvider".equals(provider.getId())) { //$NON-NLS-1$
                    SearchProvider providerImpl = provider.getProvider();
                    // Probes each provider with "*" for this search type; providers that refuse it
                    // get no toggle, yet they are still searched while not disabled.
                    if (providerImpl.canHandle(new IStringSearchPattern() {
                        public String getPattern() {
                            return "*";
                        }

                        public SearchType getType() {
                            return getSearchType();
                        }
                    })) {
                        menuManager.add(new EnableProviderActon(provider));
                    }
                }
            }
            menuManager.add(new Separator());
        }
        if (fFilterActions.size() > 0) {
            for (int i =0,  size = fFilterActions.size() ; i < size ; i++) {
                ToggleFilterAction action = fFilterActions.get(i);
                menuManager.add(action);
            }
            menuManager.add(new Separator());
        }
        super.fillViewMenu(menuManager);
    }

    /**
     * Names come only from the label provider, so setLabelProvider must run before any matching or
     * sorting.
     */
    @Override
    public String getElementName(Object item) {
        return fLabelProvider.getText(item);
    }

    /**
     * Sorts by label with the default-locale Collator, so ordering follows locale rules rather
     * than raw character codes.
     */
    @Override
    protected Comparator getItemsComparator() {
        return new Comparator() {
            public int compare(Object o1, Object o2) {
                return Collator.getInstance().compare(getElementName(o1), getElementName(o2));
            }
        };
    }

    /**
     * Every item may be chosen; no selection is rejected.
     */
    @Override
    protected IStatus validateItem(Object item) {
        return Status.OK_STATUS;
    }

    /**
     * One label provider serves element names, the list and the details line.
     */
    public void setLabelProvider(ILabelProvider labelProvider) {
        this.fLabelProvider = labelProvider;
        setListLabelProvider(labelProvider);
        setDetailsLabelProvider(labelProvider);
    }

    /**
     * True as soon as any provider accepts the pattern; with no providers (all switched off, for
     * example) it is false and the list stays empty.
     */
    private boolean hasSearchRequest(final String pattern) {
        for (SearchProvider searchProvider : getSearchProviders()) {
            if (searchProvider.canHandle(new IStringSearchPattern() {
                public String getPattern() {
                    return pattern;
                }

                public SearchType getType() {
                    return getSearchType();
                }
            })) {
                return true;
            }
        }
        return false;
    }

    /**
     * Providers are on by default; only ids in fDisabledProviders are off.
     */
    private boolean isEnabledProvider(SearchProviderDescription provider) {

        return !fDisabledProviders.contains(provider.getId());
    }

    /**
     * Re-filtering at once makes a toggled provider's results appear or vanish without retyping
     * the pattern.
     */
    private void setEnabledSearchProvider(SearchProviderDescription provider, boolean enabled) {
        if (enabled) {
            fDisabledProviders.remove(provider.getId());
        } else {
            fDisabledProviders.add(provider.getId());
        }
        applyFilter();
    }

}
