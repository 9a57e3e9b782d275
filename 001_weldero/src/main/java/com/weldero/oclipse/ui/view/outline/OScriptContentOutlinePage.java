/*
 * Shows the editor's parsed script as an outline tree. The content provider turns the editor's AST
 * into the package name, the object definition and its features. It merges in features inherited
 * through the editor's IOSpaceObject and hides features according to a bit mask driven by toolbar
 * check boxes. The content and label providers hold the same IOSpaceObject: createControl sets it,
 * updateObject replaces it whenever the script model changes, a VM is registered or a source
 * folder scan completes, and removing a VM clears it. Both refresh paths run on the UI thread
 * through asyncExec, and dispose unregisters the listeners that createControl added.
 */
package com.weldero.oclipse.ui.view.outline;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.startup.ISourceFolderScannerListener;
import com.weldero.oclipse.startup.SourceFolderScanner;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oclipse.ui.editor.ast.OScriptAST;
import com.weldero.oclipse.ui.view.Messages;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class OScriptContentOutlinePage extends ContentOutlinePage implements ISelectionListener {
    /**
     * Adds nothing to ViewerComparator, so choosing it with the Sort button gives the base class's
     * default ordering instead of source position.
     */
    private class AlphabeticalComparator extends ViewerComparator {

    }


    /**
     * Toolbar check box for one FeatureFilter. JFace has already toggled the check box when run
     * executes, so an unchecked button sets the filter's bit and a checked one clears it. For
     * INHERITED, NEW and OVERRIDDEN a set bit hides those features; for SCRIPTS_ONLY a cleared bit
     * hides feature definitions.
     */
    private class FilterFeaturesAction extends Action {
        private FeatureFilter filter;

        public FilterFeaturesAction(FeatureFilter filter) {
            super(filter.toString(), Action.AS_CHECK_BOX);

            this.filter = filter;
            setToolTipText(filter.getText());
        }

        @Override
        public void run() {
            if (!isChecked()) {
                OScriptContentOutlinePage.this.addFilter(filter);
            } else {
                OScriptContentOutlinePage.this.removeFilter(filter);
            }
        }

    }


    /**
     * Every change event in the script model, whatever element it names, refetches the
     * IOSpaceObject and refreshes the tree.
     */
    private class OScriptElementListener implements IOScriptElementListener {

        @Override
        public void oscriptElementChanged(OScriptElementChangeEvent event) {
            OScriptContentOutlinePage.this.updateObject();
        }

    }


    /**
     * Registration reloads the object, a started VM is ignored, and removal drops the object from
     * both providers and reloads the AST input.
     */
    private class OScriptVMListener implements VMRegistry.VMRegistrationListener {

        @Override
        public void vmRegistered(IOScriptVM vm, IProject fileProject) {
            OScriptContentOutlinePage.this.updateObject();
        }

        @Override
        public void vmStarted(IOScriptVM vm, IProject fileProject) {
            // Do nothing
        }

        /**
         * Without an object, the content provider adds no inherited features and the label
         * provider falls back to its source-only orphan check until an object is set again.
         */
        @Override
        public void vmRemoved(IProject project) {
            if (OScriptContentOutlinePage.this.contentProvider != null) {
                OScriptContentOutlinePage.this.contentProvider.setOSpaceObject(null);
            }

            if (OScriptContentOutlinePage.this.labelProvider != null) {
                OScriptContentOutlinePage.this.labelProvider.setOSpaceObject(null);
            }

            OScriptContentOutlinePage.this.update();
        }

    }


    /**
     * Builds the tree from an OScriptAST input. filters is a bit mask of FeatureFilter values and
     * starts as SCRIPTS_ONLY alone (8), which shows feature definitions and leaves inherited, new
     * and overridden features visible. fObject supplies inherited features and may be null.
     */
    private class OutlineContentProvider implements ITreeContentProvider {
        private int filters = FeatureFilter.SCRIPTS_ONLY.getFilter();

        private IOSpaceObject fObject;


        @Override
        public void dispose() {
            fObject = null;
        }


        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

        }


        @Override
        public Object[] getElements(Object inputElement) {

            // An object definition root is preceded by its package name, so the tree starts with
            // two sibling nodes; any other root is shown alone.
            if (inputElement instanceof OScriptAST) {
                ASTBase root;

                root = ((OScriptAST) inputElement).getRootElement();

                if (root instanceof ObjectDefn) {
                    return new Object[] { ((ObjectDefn) root).getPackageName(), root };
                }
                return new Object[] { root };
            }
            return null;
        }


        @Override
        public Object[] getChildren(Object parentElement) {
            List<Object> children = new ArrayList<Object>();

            // Only object definitions and scripts have children; every other element is a leaf.
            if (parentElement instanceof ASTBase) {
                if (parentElement instanceof ObjectDefn) {
                    ((ObjectDefn) parentElement).getFeatures().forEach((feature) -> {
                        if (!this.isFiltered(feature)) {
                            children.add(feature);
                        }
                    });

                    // If model information is unavailable, the exception is logged and the
                    // features collected so far are returned, so the outline still shows the local
                    // features.
                    try {
                        if (fObject != null) {
                            fObject.getInheritedParent();

                            fObject.getInheritedFeatures().forEach((feature) -> {
                                if (!this.isFiltered(feature) && !this.isOverridden(children, feature)) {
                                    children.add(feature);
                                }
                            });
                        }
                    } catch (ModelInformationUnavailableExeption e) {
                        OclipsePlugin.logError(Messages.Outline_CannotGetInheritedFeaturesNoVM);
                    }

                } else if (parentElement instanceof Script) {
                    ((Script)parentElement).getFunctions().forEach((function) -> {
                       // Functions of a script are added unfiltered, in the order getFunctions
                       // returns them.
                       children.add(function);
                    });
                }
            }

            return children.toArray();
        }


        @Override
        public Object getParent(Object element) {

            // Non-AST elements report no parent.
            if (element instanceof ASTBase) {
                return ((ASTBase)element).getParent();
            }

            return null;
        }


        /**
         * Builds the whole filtered child list, including the inherited-feature lookup, only to
         * test for emptiness, so each expansion check costs as much as getChildren.
         */
        @Override
        public boolean hasChildren(Object element) {

            if (getChildren(element).length > 0) {
                return true;
            }
            return false;
        }

        /**
         * Sets the filter's bit; for example, filters 8 combined with INHERITED (1) becomes 9.
         */
        public void addFilter(FeatureFilter filter) {
            this.filters |= filter.getFilter();
        }


        /**
         * Clears the filter's bit; for example, 9 without SCRIPTS_ONLY (8) becomes 1.
         */
        public void removeFilter(FeatureFilter filter) {
            this.filters &= ~filter.getFilter();
        }


        /**
         * A FeatureDefinition is hidden when the SCRIPTS_ONLY bit is clear. Otherwise a local
         * Feature is hidden when it carries the override modifier and OVERRIDDEN is set, or lacks
         * the modifier and NEW is set. Inherited IFeature elements depend only on INHERITED, and
         * anything else is never hidden. With filters 12 (SCRIPTS_ONLY and OVERRIDDEN), an
         * overriding feature definition is hidden while a plain one is shown.
         */
        private boolean isFiltered(Object element) {

            if (element instanceof Feature) {
                if (element instanceof FeatureDefinition && ((this.filters & FeatureFilter.SCRIPTS_ONLY.getFilter()) == 0)) {
                    return true;

                } else if (isOverridden((Feature)element) && ((this.filters & FeatureFilter.OVERRIDDEN.getFilter()) != 0)) {
                    return true;

                } else if (!isOverridden((Feature)element) && ((this.filters & FeatureFilter.NEW.getFilter()) != 0)) {
                    return true;
                }
                return false;

            } else if (element instanceof IFeature) {
                if ((this.filters & FeatureFilter.INHERITED.getFilter()) != 0) {
                    return true;
                }
                return false;
            }

            return false;
        }


        /**
         * Compares case-insensitively against the local Features already in children, so an
         * inherited FOO is dropped when a local foo is listed.
         */
        private boolean isOverridden(List<Object> children, IFeature f) {
            final String fName = f.getName();

            for (Object obj : children) {
                if (obj instanceof Feature) {
                    if (((Feature)obj).getName().getName().equalsIgnoreCase(fName)) {
                        return true;
                    }
                }
            }

            return false;
        }


        /**
         * A local feature counts as overridden only through its modifier text, compared
         * case-insensitively.
         */
        private boolean isOverridden(Feature element) {
            return "override".equalsIgnoreCase(element.getModifier());
        }


        public void setOSpaceObject(IOSpaceObject object) {
            this.fObject = object;
        }

    }


    /**
     * Sorts by source position. category ranks package names (0) before object definitions (10),
     * parsed features (20), other script elements (30) and everything else (1000).
     */
    private class PositionComparator extends ViewerComparator {

        @Override
        public int category(Object element) {

            if (element instanceof String) {
                return 0;

            } else if (element instanceof ObjectDefn) {
                return 10;

            } else if (element instanceof Feature) {
                return 20;

            } else if (element instanceof IOScriptElement) {
                return 30;
            }

            return 1000;
        }


        /**
         * Only pairs of parsed features are ordered, by start offset in the source. For offsets
         * 120 and 45 the result is 75, so the feature at 45 is shown first. Elements of different
         * categories are ordered by category; any other pair compares equal and keeps the order
         * getChildren produced.
         */
        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            int cat1 = category(e1);
            int cat2 = category(e2);

            // For example, a package name compared with an object definition gives 0 - 10 = -10,
            // so the package name comes first.
            if (cat1 != cat2) {
                return cat1 - cat2;
            }

            if (e1 instanceof Feature && e2 instanceof Feature) {

                return ((Feature)e1).getLocation().getStartIdx() - ((Feature)e2).getLocation().getStartIdx();
            }
            return 0;
        }
    }


    /**
     * Reloads the IOSpaceObject and refreshes the tree when a source folder scan completes.
     */
    private class SourceListener implements ISourceFolderScannerListener {

        @Override
        public void scanComplete() {
            OScriptContentOutlinePage.this.updateObject();
        }

    }

    /**
     * Set in createControl and null before that.
     */
    private TreeViewer viewer;

    /**
     * Both comparators are kept so that the Sort button can switch between them without creating
     * new ones.
     */
    private PositionComparator fPositionComparator = new PositionComparator();

    private AlphabeticalComparator fAlphaComparator = new AlphabeticalComparator();

    private OutlineContentProvider contentProvider = new OutlineContentProvider();
    private OutlineLabelProvider labelProvider = new OutlineLabelProvider();

    /**
     * Source of the AST input and, through getAdapter, of the IOSpaceObject.
     */
    private OScriptSourceEditor fEditor;

    /**
     * The listener instances are kept so that dispose can remove exactly the ones createControl
     * registered.
     */
    private IOScriptElementListener fOScriptElementListener;

    private VMRegistry.VMRegistrationListener fOScriptVMListener;

    private ISourceFolderScannerListener fSourceListener;

    /**
     * The values are distinct powers of two, so several can be combined in one int mask. The text
     * becomes the action tooltip, while the constant name becomes the action label.
     */
    public enum FeatureFilter {
        INHERITED(1, "Show Inherited Features"), NEW(2, "Show New Features"), OVERRIDDEN(4, "Show Overridden Features"), SCRIPTS_ONLY(8,
                "Hide Feature Definitions");

        private int filter;
        private String text;


        FeatureFilter(int filter, String text) {
            this.filter = filter;
            this.text = text;
        }

        public int getFilter() {
            return this.filter;
        }


        public String getText() {
            return this.text;
        }
    }


    public OScriptContentOutlinePage(OScriptSourceEditor editor) {
        this.fEditor = editor;
    }


    @Override
    public void createControl(Composite parent) {
        super.createControl(parent);

        // Both providers get the object before the input is set, so the first getChildren call can
        // already add inherited features.
        contentProvider.setOSpaceObject(fEditor.getAdapter(IOSpaceObject.class));
        labelProvider.setOSpaceObject(fEditor.getAdapter(IOSpaceObject.class));

        viewer = getTreeViewer();
        viewer.setContentProvider(contentProvider);
        viewer.setLabelProvider(labelProvider);

        // Source order is the starting ordering, which matches the unchecked Sort button.
        viewer.setComparator(fPositionComparator);

        // A double-click only brings the editor part to the front; this listener does not reveal
        // any element.
        viewer.addDoubleClickListener(new IDoubleClickListener() {

            @Override
            public void doubleClick(DoubleClickEvent event) {
                ISelection selection = event.getSelection();

                if (selection instanceof StructuredSelection) {
                    fEditor.getSite().getPage().activate(fEditor);
                }
            }
        });

        // Each of these registrations is undone in dispose, which checks for null in case
        // createControl never ran.
        fOScriptElementListener = new OScriptElementListener();
        OScriptModelManager.getOScriptModel().addOScriptElementListener(fOScriptElementListener);

        fOScriptVMListener = new OScriptVMListener();
        VMRegistry.getInstance().addVMRegistrationListener(fOScriptVMListener, null);

        fSourceListener = new SourceListener();
        SourceFolderScanner.addListener(fSourceListener);

        // Set before setInput so that the whole tree is expanded as soon as input arrives.
        viewer.setAutoExpandLevel(TreeViewer.ALL_LEVELS);

        viewer.setInput(fEditor.getAST());

        // An empty menu whose entries come from contributions registered under the popup id.
        MenuManager menuManager = new MenuManager();
        Menu menu = menuManager.createContextMenu(viewer.getTree());
        viewer.getTree().setMenu(menu);
        getSite().registerContextMenu("com.weldero.oclipse.ui.outline.popup", //$NON-NLS-1$
                menuManager, viewer);

        // Publishes tree selections to the workbench.
        getSite().setSelectionProvider(viewer);

        IContextService contextService = getSite().getService(IContextService.class);
        contextService.activateContext("com.weldero.oclipse.ui.contexts.oscriptScope");

    }


    @Override
    public void dispose() {
        if (fSourceListener != null) {
            SourceFolderScanner.removeListener(fSourceListener);
        }

        if (fOScriptVMListener != null) {
            VMRegistry.getInstance().removeVMRegistrationListener(fOScriptVMListener);
        }

        if (fOScriptElementListener != null) {
            OScriptModelManager.getOScriptModel().removeOScriptElementListener(fOScriptElementListener);
        }
        super.dispose();
    }


    /**
     * Reloads the editor's current AST as input later on the UI thread, so it can be called from
     * any thread. It keeps the old tree if the AST or its root is missing, and does nothing once
     * the control is disposed.
     */
    public void update() {
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
                if (viewer != null && !viewer.getControl().isDisposed()) {
                    OScriptAST ast = fEditor.getAST();

                    if (ast != null && ast.getRootElement() != null) {
                        viewer.setInput(ast);
                    }
                }
            }
        });
    }

    /**
     * Maps selections onto tree nodes. An identifier is replaced by its parent node, because
     * getChildren never adds identifiers to the tree. Other AST nodes are selected and revealed
     * directly, and a structured selection of a non-AST object is ignored.
     */
    @Override
    public void setSelection(ISelection selection) {
        if (selection instanceof StructuredSelection) {
            Object selectedObject = ((StructuredSelection) selection).getFirstElement();

            if (selectedObject instanceof ASTBase) {
            	if (selectedObject instanceof Id) {
            		ASTBase parent = ((ASTBase)selectedObject).getParent();
            		if (parent != null) {
            			viewer.setSelection(new StructuredSelection(parent), true);
            		}
            		else {
            			super.setSelection(selection);
            		}
            	}
            	else {
            		viewer.setSelection(selection, true);
            	}
            }
        } else {
            super.setSelection(selection);
        }
    }

    /**
     * Refetches the IOSpaceObject on the UI thread and hands the same instance to both providers
     * before refreshing, so content and icons agree. refresh keeps the current input and only
     * re-runs the providers.
     */
    private void updateObject() {
        Display.getDefault().asyncExec(new Runnable() {

            @Override
            public void run() {
                IOSpaceObject object = fEditor.getAdapter(IOSpaceObject.class);

                if (contentProvider != null) {
                    contentProvider.setOSpaceObject(object);
                }

                if (labelProvider != null) {
                    labelProvider.setOSpaceObject(object);
                }

                if (viewer.getControl() != null && !viewer.getControl().isDisposed()) {
                    viewer.refresh();
                }
            }
        });
    }


    /**
     * The starting check states mirror the initial filters value of 8. SCRIPTS_ONLY is unchecked
     * with its bit set, and the other three are checked with their bits clear, so every kind of
     * feature is shown at first.
     */
    @Override
    public void setActionBars(IActionBars actionBars) {
        IToolBarManager toolbarMgr = actionBars.getToolBarManager();

        Action sortAction = new Action("Sort", Action.AS_CHECK_BOX) { //$NON-NLS-1$
            @Override
            public void run() {
                // Checked selects the alphabetical comparator and unchecked restores source order.
                if (isChecked()) {
                    viewer.setComparator(fAlphaComparator);

                } else {
                    viewer.setComparator(fPositionComparator);
                }

                viewer.refresh();
            }
        };
        sortAction.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/alphab_sort_co.gif")); //$NON-NLS-1$

        toolbarMgr.add(sortAction);

        /*
         * Scripts Only Button -- allows hiding feature definitions so that only scripts are shown
         */
        Action scriptsOnly = new FilterFeaturesAction(FeatureFilter.SCRIPTS_ONLY);
        scriptsOnly.setChecked(false);
        scriptsOnly.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/fields_co.gif")); //$NON-NLS-1$
        toolbarMgr.add(scriptsOnly);

        /*
         * Filter inherited features
         */
        Action filterInherited = new FilterFeaturesAction(FeatureFilter.INHERITED);
        filterInherited.setChecked(true);
        filterInherited.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/feature_inherited16_b24.png")); //$NON-NLS-1$
        toolbarMgr.add(filterInherited);

        /*
         * Filter new features
         */
        Action filterNew = new FilterFeaturesAction(FeatureFilter.NEW);
        filterNew.setChecked(true);
        filterNew.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/feature_new16_b24.png")); //$NON-NLS-1$
        toolbarMgr.add(filterNew);

        /*
         * Filter overridden features
         */
        Action filterOverridden = new FilterFeaturesAction(FeatureFilter.OVERRIDDEN);
        filterOverridden.setChecked(true);
        filterOverridden.setImageDescriptor(OclipsePlugin.getImageDescriptor("icons/feature_overridden16_b24.png")); //$NON-NLS-1$
        toolbarMgr.add(filterOverridden);

        // Passing false applies the newly added items without forcing a full rebuild of the
        // toolbar.
        toolbarMgr.update(false);

    }


    /**
     * Called by FilterFeaturesAction; the refresh re-runs getChildren with the new mask.
     */
    public void addFilter(FeatureFilter filter) {
        this.contentProvider.addFilter(filter);
        this.viewer.refresh();
    }


    public void removeFilter(FeatureFilter filter) {
        this.contentProvider.removeFilter(filter);
        this.viewer.refresh();
    }


    /**
     * Selects whichever tree element equals the selected text, so only a node whose element is
     * that same string can match.
     */
    @Override
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        if (part instanceof OScriptSourceEditor && selection instanceof TextSelection) {
            String selectedText = ((TextSelection)selection).getText();

            viewer.setSelection(new StructuredSelection(selectedText), true);
        }
    }
}
