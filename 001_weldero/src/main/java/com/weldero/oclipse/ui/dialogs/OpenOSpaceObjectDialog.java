package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectIDStyleName;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oclipse.search.IndexEntry;
import com.weldero.oclipse.search.OScriptSearchEngine;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oscript.ObjectID;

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
import org.eclipse.ui.dialogs.SearchPattern;

/**
 * An "Open Resource" style dialog for opening OScript objects by name
 */
public class OpenOSpaceObjectDialog extends FilteredItemsSelectionDialog {

    /**
     * The OScript model
     */
    private IOScriptModel fModel;

    /**
     * The OScript element factory
     */
    private OScriptElementFactory fElementFactory;

    /**
     * Creates a SearchDialog
     * 
     * @param shell the parent shell
     */
    public OpenOSpaceObjectDialog(Shell shell) {
        // The history, label providers, model and factory are all set here, before the dialog
        // opens and first calls fillContentProvider.
        super(shell);

        setTitle("Open OSpace Object");
        setMessage("Select an object to open (* = any string, ? = any character):");

        setSelectionHistory(new OSpaceObjectSelectionHistory());
        setListLabelProvider(new SearchOSpaceObjectDialogLabelProvider());
        setDetailsLabelProvider(new OSpaceObjectPathLabelProvider());

        fModel = OScriptModelManager.getOScriptModel();
        fElementFactory = OScriptElementFactory.getInstance();
    }

    @Override
    protected Control createExtendedContentArea(Composite parent) {
        // Returning null leaves no extra area below the result list.
        return null;
    }

    @Override
    protected ItemsFilter createFilter() {
        return new OSpaceItemsFilter();
    }

    @Override
    protected void fillContentProvider(AbstractContentProvider contentProvider, ItemsFilter itemsFilter,
            IProgressMonitor progressMonitor) throws CoreException {

        IOScriptServer server = null;
        // The server is looked up again only when the project name changes from the previous
        // entry, so entries for one project in a row share one lookup.
        String previousProjectName = ""; //$NON-NLS-1$

        // fetch results from search engine
        OScriptSearchEngine searchEngine = OScriptSearchEngine.getInstance();
        String pattern = itemsFilter.getPattern();

        Collection<IndexEntry> objs;
        // A pattern with a colon is treated as parent plus name. It is cut at the first '*' and
        // sent to the parent search, so "pkg:Obj*" is searched as "pkg:Obj".
        if (pattern.contains(":")) { //$NON-NLS-1$
            if (pattern.contains("*")) { //$NON-NLS-1$
                pattern = pattern.substring(0, pattern.indexOf('*'));
            }
            objs = searchEngine.findOspaceObjectsForParent(pattern);
        } else {
            // Without a colon, the whole pattern, wildcards included, goes to the name search.
            objs = searchEngine.findOSpaceObjects(pattern);
        }

        for (IndexEntry entry : objs) {
            if (!entry.getProjectName().equals(previousProjectName)) {
                // cache the server instance
                server = fModel.getServer(entry.getProjectName());
                previousProjectName = entry.getProjectName();
            }
            for (ObjectID id : entry.getObjectIDs()) {
                OSpaceObject obj;
                try {
                    // The server found for this entry's project is cast to the implementation type
                    // the factory requires.
                    obj = fElementFactory.getOSpaceObject((OScriptServer)server, id);
                } catch (NoVMException e) {
                    // An object that needs a VM that is not available is skipped, and the
                    // remaining IDs are still added.
                    obj = null;
                }
                if (obj != null) {
                    contentProvider.add(obj, itemsFilter);
                }
            }
        }
    }

    @Override
    protected IDialogSettings getDialogSettings() {
        IDialogSettings oclipseSettings = OclipsePlugin.getDefault().getDialogSettings();
        // The settings section is created the first time and reused after that.
        IDialogSettings mySettings = oclipseSettings.getSection("OpenOSpaceObjectDialog"); //$NON-NLS-1$
        if (mySettings == null) {
            mySettings = oclipseSettings.addNewSection("OpenOSpaceObjectDialog"); //$NON-NLS-1$
        }
        return mySettings;
    }

    @Override
    public String getElementName(Object item) {
        // Items are named by toString, the same string the comparator sorts on.
        return item.toString();
    }

    @Override
    protected Comparator getItemsComparator() {
        return new Comparator() {
            @Override
            public int compare(Object arg0, Object arg1) {
                return arg0.toString().compareTo(arg1.toString());
            }
        };
    }

    @Override
    protected IStatus validateItem(Object item) {
        // Every listed item can be chosen.
        return Status.OK_STATUS;
    }

    /**
     * Provides labels for items in the search dialog, which include name and path
     * information
     */
    private class SearchOSpaceObjectDialogLabelProvider extends OScriptElementLabelProvider {

        @Override
        public String getText(Object element) {
            // If the element is an object, return a label
            // with corresponding object's name and qualified name (including
            // path)
            if (element instanceof IOSpaceObject) {
                ObjectName objName = ((IOSpaceObject)element).getFullyQualifiedName();
                // if the object has no parent, it is global: return just the object's name
                if (objName == null || objName instanceof ObjectIDStyleName)
                    return ((IOSpaceObject)element).getName();
                return objName.toString();
            }
            // Anything that is not an IOSpaceObject gets an empty label.
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * We do not persist the selection history to disk for this dialog
     */
    private class OSpaceObjectSelectionHistory extends SelectionHistory {
        @Override
        protected Object restoreItemFromMemento(IMemento memento) {
            // Nothing is restored, and storeItemToMemento writes nothing, so the history is not
            // kept on disk.
            return null;
        }

        @Override
        protected void storeItemToMemento(Object item, IMemento memento) {
            return;
        }
    }

    /**
     * A filter that is initialized with the string to search for.
     */
    private class OSpaceItemsFilter extends ItemsFilter {

        @Override
        public boolean matchItem(Object item) {
            // The pattern matcher recognizes the '*' and '?' wildcards
            String pattern = patternMatcher.getPattern();
            // If the pattern includes a colon, we will
            // try to match against the qualified name (package name :
            // object name) rather than just the object's name. This way,
            // when typing a package name, the dialog will show all the
            // objects contained in the selected package.
            String target = ((OSpaceObject)item).getName();
            // With a colon in the pattern, the qualified name is matched. If that name is null,
            // the plain name is matched.
            if (pattern.contains(":")) { //$NON-NLS-1$
                ObjectName objName = ((OSpaceObject)item).getFullyQualifiedName();
                if (objName != null) {
                    target = objName.toString();
                }
            }

            return matches(target);
        }

        /**
         * Returns true if the filter's state is consistent with the item. An item should
         * be displayed as a filtered list item if isConsistentItem() and
         * matchItem(item) both return true. This method is called by the
         * FilteredItemsSelectionDialog to know whether a previously cached filtered list
         * item can be kept, and whether the item needs to be refiltered.
         */
        @Override
        public boolean isConsistentItem(Object item) {
            // an object is always consistent
            return true;
        }

        /**
         * Compares the receiver with the passed in filter. Returns true if the current
         * filter can be considered to be the sub-filter of the passed in filter, meaning
         * that it has more restrictive criteria specified. Used for speedup of the
         * filtered list generation process.
         */
        @Override
        public boolean isSubFilter(ItemsFilter filter) {
            if (filter != null) {
                // This cast works because createFilter only ever builds OSpaceItemsFilter.
                SearchPattern pattern = ((OSpaceItemsFilter)filter).getPatternMatcher();
                // If the old pattern had a colon and the new one does not, matching moves from
                // qualified names to plain names. The cached results cannot be narrowed, so they
                // must be fetched again.
                if (pattern.getPattern().contains(":") && !patternMatcher.getPattern().contains(":")) { //$NON-NLS-1$ //$NON-NLS-2$
                    return false;
                }
                return patternMatcher.isSubPattern(pattern);
            }
            return false;
        }

        /**
         * This lets isSubFilter read another filter's matcher.
         */
        protected SearchPattern getPatternMatcher() {
            return patternMatcher;
        }
    }
}
