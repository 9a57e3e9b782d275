/*
 * Lets the user pick an OScript package by typing a name pattern with '*' and '?' wildcards.
 * Whenever the filter changes, the dialog framework calls fillContentProvider, which asks the
 * search engine for packages matching the pattern and hands each one to the content provider
 * together with the filter. The filter's matchItem then decides which packages are listed. Labels,
 * element names, matching and sorting all use the string form of getFullPackageName(), so what is
 * shown, matched and sorted stays consistent.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.search.OScriptSearchEngine;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;

import java.util.Collection;
import java.util.Comparator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.dialogs.FilteredItemsSelectionDialog;

/**
 * A dialog used for opening packages.
 */
public class OpenPackageDialog extends FilteredItemsSelectionDialog {

    /**
     * Creates a new OpenPackageDialog
     * 
     * @param shell The parent shell.
     */
    public OpenPackageDialog(Shell shell) {
        super(shell);

        setTitle("Select Package");
        setMessage("Select a package (* = any string, ? = any character):");
        // The history is installed before the label provider and kept only for this dialog
        // instance; see PackageSelectionHistory for why nothing is restored.
        setSelectionHistory(new PackageSelectionHistory());
        setListLabelProvider(new OpenPackageDialogLabelProvider());
    }

    /**
     * Provides labels for items in the dialog.
     */
    private class OpenPackageDialogLabelProvider extends OScriptElementLabelProvider {

        @Override
        public String getText(Object element) {
            // Anything that is not a package gets an empty label rather than its toString().
            if (element instanceof IOScriptPackage) {
                String name = ((IOScriptPackage)element).getFullPackageName().toString();
                return name;
            }
            return "";
        }
    }

    /**
     * We do not persist the selection history to disk for this dialog.
     */
    private class PackageSelectionHistory extends SelectionHistory {

        /**
         * Returning null here and writing nothing in storeItemToMemento means no history entries
         * are carried over through the saved dialog settings.
         */
        @Override
        protected Object restoreItemFromMemento(IMemento memento) {
            return null;
        }

        @Override
        protected void storeItemToMemento(Object item, IMemento memento) {}

    }

    @Override
    protected Control createExtendedContentArea(Composite parent) {
        // Returning null tells the base dialog to add no extra area below the list.
        return null;
    }

    @Override
    protected IDialogSettings getDialogSettings() {
        IDialogSettings oclipseSettings = OclipsePlugin.getDefault().getDialogSettings();
        // The section is created on first use, so the base dialog always receives a non-null
        // settings object.
        IDialogSettings mySettings = oclipseSettings.getSection("OpenOSpaceObjectDialog"); //$NON-NLS-1$
        if (mySettings == null) {
            mySettings = oclipseSettings.addNewSection("OpenOSpaceObjectDialog"); //$NON-NLS-1$
        }
        return mySettings;
    }

    @Override
    protected IStatus validateItem(Object item) {
        // Every package is acceptable, so any selection enables OK.
        return Status.OK_STATUS;
    }

    @Override
    protected ItemsFilter createFilter() {
        return new ItemsFilter() {
            @Override
            public boolean matchItem(Object item) {
                // Matching is done on the full package name, so a pattern is applied to the whole
                // qualified name; non-package items never match.
                if (item instanceof IOScriptPackage) {
                    String name = ((IOScriptPackage)item).getFullPackageName().toString();
                    return matches(name);
                }
                return false;
            }

            @Override
            public boolean isConsistentItem(Object item) {
                // A package's match does not depend on any other filter state, so cached items can
                // always be kept when the filter is refined.
                return true;
            }
        };
    }

    @Override
    protected Comparator getItemsComparator() {
        return new Comparator() {
            @Override
            public int compare(Object arg0, Object arg1) {

                // compare the fully-qualified names
                if (arg0 instanceof IOScriptPackage && arg1 instanceof IOScriptPackage) {
                    // Two packages are ordered by full name, the same string used for labels; a
                    // mixed pair falls back to toString().
                    String name0 = ((IOScriptPackage)arg0).getFullPackageName().toString();
                    String name1 = ((IOScriptPackage)arg1).getFullPackageName().toString();
                    return name0.compareTo(name1);
                }

                return arg0.toString().compareTo(arg1.toString());
            }
        };
    }

    @Override
    protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
            IProgressMonitor progressMonitor) throws CoreException {
        // fetch results from search engine
        OScriptSearchEngine searchEngine = OScriptSearchEngine.getInstance();
        String pattern = itemsFilter.getPattern();
        // The raw pattern text goes to the search engine, and add() then runs each result through
        // the filter's matchItem, so the search may return more packages than are finally shown.
        Collection<IOScriptPackage> objs = searchEngine.findPackage(pattern);

        for (IOScriptPackage pkg : objs) {
            contentProvider.add(pkg, itemsFilter);
        }
    }

    @Override
    public String getElementName(Object item) {
        // Packages report their full name, matching the label text; other items fall back to
        // toString().
        if (item instanceof IOScriptPackage) {
            String name = ((IOScriptPackage)item).getFullPackageName().toString();
            return name;
        }
        return item.toString();
    }
}
