package com.weldero.oclipse.ui.view.typehierarchy;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.view.OScriptElementLabelProvider;
import com.weldero.oclipse.ui.view.typehierarchy.actions.FocusOnObjectAction;
import com.weldero.oclipse.ui.view.typehierarchy.actions.FocusOnSelectionAction;
import com.weldero.oclipse.ui.view.typehierarchy.actions.HistoryAction;
import com.weldero.oclipse.ui.view.typehierarchy.actions.ShowQualifiedObjectNamesAction;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;

/**
 * The Object Hierarchy view: the inheritance tree of an object or OSpace, built by an
 * ObjectHierarchy, above the features of the object selected in it. The view menu holds the focus
 * action and the history of inputs, most recent first.
 */
public class ObjectHierarchyViewPart extends ViewPart implements IObjectHierarchyChangedListener {

	private ObjectHierarchy fHierarchy = new ObjectHierarchy();

	private TreeViewer fHierarchyViewer;

	private HierarchyLabelProvider fLabelProvider;

	private FeaturesViewer fFeaturesViewer;

	private List<IOScriptElement> fHistory = new ArrayList<IOScriptElement>();

	private IMemento fMemento;

	/**
	 * Set when the hierarchy changed while the view was hidden; the next setFocus refreshes.
	 */
	private boolean fNeedRefresh = false;

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
		fMemento = memento;
	}

	@Override
	public void createPartControl(Composite parent) {
		SashForm sash = new SashForm(parent, SWT.VERTICAL);
		fHierarchyViewer = new TreeViewer(sash, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		fHierarchyViewer.setContentProvider(new HierarchyContentProvider(fHierarchy));
		fLabelProvider = new HierarchyLabelProvider(fHierarchy);
		fHierarchyViewer.setLabelProvider(fLabelProvider);
		fHierarchyViewer.setComparator(new HierarchyViewerSorter());
		// The features pane shows the object selected in the tree.
		fHierarchyViewer.addSelectionChangedListener(
				event -> fFeaturesViewer.setInput(OclipseUtils.getSingleElement(event.getSelection())));
		getSite().setSelectionProvider(fHierarchyViewer);

		ViewForm featuresForm = new ViewForm(sash, SWT.NONE);
		fFeaturesViewer = new FeaturesViewer(featuresForm, fHierarchy, this);
		featuresForm.setContent(fFeaturesViewer.getControl());
		ToolBarManager featuresToolBar = new ToolBarManager(new ToolBar(featuresForm, SWT.FLAT | SWT.WRAP));
		fFeaturesViewer.contributeToToolBar(featuresToolBar);
		featuresToolBar.update(true);
		featuresForm.setTopRight(featuresToolBar.getControl());
		if (fMemento != null) {
			fFeaturesViewer.restoreState(fMemento);
		}

		createContextMenu();
		getViewSite().getActionBars().getToolBarManager().add(new ShowQualifiedObjectNamesAction(this, false));
		IMenuManager viewMenu = getViewSite().getActionBars().getMenuManager();
		// The history changes with each input, so the view menu is rebuilt whenever it opens.
		viewMenu.setRemoveAllWhenShown(true);
		viewMenu.addMenuListener(this::fillViewMenu);
		fillViewMenu(viewMenu);

		fHierarchy.addObjectHierarchyChangedListener(this);
		IContextService contextService = getSite().getService(IContextService.class);
		contextService.activateContext("com.weldero.oclipse.ui.contexts.oscriptScope");
	}

	private void createContextMenu() {
		FocusOnSelectionAction focusOnSelectionAction = new FocusOnSelectionAction(this);
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(menu -> {
			// canActionBeAdded also labels the action with the selected element's name.
			if (focusOnSelectionAction.canActionBeAdded()) {
				menu.add(focusOnSelectionAction);
			}
			menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		});
		fHierarchyViewer.getControl().setMenu(menuMgr.createContextMenu(fHierarchyViewer.getControl()));
		getSite().registerContextMenu(menuMgr, fHierarchyViewer);
	}

	private void fillViewMenu(IMenuManager menu) {
		menu.add(new FocusOnObjectAction(this));
		menu.add(new Separator());
		for (IOScriptElement element : fHistory) {
			menu.add(new HistoryAction(this, element));
		}
	}

	/**
	 * Shows the hierarchy of the element; a feature is shown through its object. The hierarchy is
	 * built with progress and cancel, and the viewers follow when it is done.
	 */
	public void setInputElement(IOScriptElement element) {
		if (element instanceof IFeature) {
			element = ((IFeature) element).getOwningObject();
		}
		fHistory.remove(element);
		fHistory.add(0, element);
		try {
			fHierarchy.ensureRefreshedTypeHierarchy(element, PlatformUI.getWorkbench().getProgressService());
		} catch (InvocationTargetException e) {
			OclipsePlugin.logAndShowError(e.getCause());
		} catch (InterruptedException e) {
			// Cancelled: the previous hierarchy stays.
		}
	}

	public void gotoHistoryEntry(IOScriptElement element) {
		setInputElement(element);
	}

	/**
	 * Drops a refresh put off while the view was hidden, for a caller that sets a new input next.
	 */
	public void clearNeededRefresh() {
		fNeedRefresh = false;
	}

	public void showQualifiedTypeNames(boolean on) {
		if (on) {
			fLabelProvider.turnOn(OScriptElementLabelProvider.SHOW_QUALIFIED_OBJECTNAME);
		} else {
			fLabelProvider.turnOff(OScriptElementLabelProvider.SHOW_QUALIFIED_OBJECTNAME);
		}
		fHierarchyViewer.refresh();
	}

	/**
	 * Called from the thread that built the hierarchy. The focus object is revealed, expanded one
	 * level and selected, which shows its features.
	 */
	@Override
	public void objectHierarchyInputChanged() {
		Display.getDefault().asyncExec(() -> {
			if (fHierarchyViewer.getControl().isDisposed()) {
				return;
			}
			fHierarchyViewer.setInput(fHierarchy);
			IOSpaceObject focus = fHierarchy.getInputFocusObject();
			if (focus != null) {
				fHierarchyViewer.expandToLevel(focus, 1);
				fHierarchyViewer.setSelection(new StructuredSelection(focus), true);
			} else {
				fFeaturesViewer.setInput(null);
			}
		});
	}

	@Override
	public void objectHierarchyChanged(IOSpaceObject[] modifiedObjects) {
		Display.getDefault().asyncExec(() -> {
			if (fHierarchyViewer.getControl().isDisposed()) {
				return;
			}
			if (fHierarchyViewer.getControl().isVisible()) {
				refreshViewers();
			} else {
				fNeedRefresh = true;
			}
		});
	}

	private void refreshViewers() {
		fHierarchyViewer.refresh();
		fFeaturesViewer.refresh();
	}

	@Override
	public void setFocus() {
		if (fNeedRefresh) {
			fNeedRefresh = false;
			refreshViewers();
		}
		fHierarchyViewer.getControl().setFocus();
	}

	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		fFeaturesViewer.saveState(memento);
	}

	@Override
	public void dispose() {
		fHierarchy.removeTypeHierarchyChangedListener(this);
		super.dispose();
	}
}
