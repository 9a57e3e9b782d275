/*
 * Shows the OScript model as a single-selection tree, keeps it in step with model change events,
 * and restores expanded nodes and scroll position across sessions and project reloads.
 * createPartControl wires the viewer, action groups, context menu and listeners, then sets the
 * model as input and subscribes to its events; dispose unsubscribes. Model events may arrive off
 * the UI thread, so refreshes go through syncExec and project load or unload work goes through
 * asyncExec. Expansion comes from the saved memento once, and afterwards from a snapshot of
 * expanded paths taken when a project unloads.
 */
package com.weldero.oclipse.ui.view.module;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectIDStyleName;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.ui.view.IOScriptElementViewPart;
import com.weldero.oclipse.ui.view.StyledOScriptElementLabelProvider;
import com.weldero.oclipse.ui.view.globals.GlobalsView;
import com.weldero.oclipse.ui.view.inspector.InspectorView;
import com.weldero.oclipse.ui.view.module.actions.ModuleViewActionGroup;
import com.weldero.oclipse.ui.view.module.actions.ShowInheritedFeaturesAction;
import com.weldero.oclipse.ui.view.module.actions.VMActionGroup;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.ObjectLookup;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;

/**
 * This is the module view.
 *
 */
public class ModuleView extends ViewPart implements IOScriptElementViewPart {

	/**
	 * Memento keys: the vertical scroll offset, one child per expanded element, and that child's
	 * path attribute.
	 */
	private static final String SCROLLBAR_POSITION = "scrollbarPosition";

	private static final String MODEL_ELEMENT = "modelElement";

	private static final String MODEL_ELEMENT_PATH = "path";

	/**
	 * Null until createPartControl runs, which the null checks in the public methods cover.
	 */
	private TreeViewer fModuleViewer;

	private DoubleClickAction fDoubleClickAction;

	private IPreferenceStore fPreferenceStore = OclipsePlugin.getDefault().getPreferenceStore();

	private IMemento fViewState;

	/**
	 * Expanded paths captured when a project unloads; this class never resets it to null, so every
	 * later PROJECT_LOADED reapplies the latest snapshot.
	 */
	private TreePath[] fLastExpandedTreePaths;

	private ModuleViewActionGroup fActionGroup;
	
	private VMActionGroup fVMActionGroup;

	/**
	 * Created with the view so dispose removes the same listener instance that createPartControl
	 * added.
	 */
	private ModuleViewOScriptElementListener fModelListener = new ModuleViewOScriptElementListener();

	@Override
	public void createPartControl(Composite parent) {
		// SWT.SINGLE keeps the selection to at most one item, which getSelectedElement and
		// getServerForSelectedItem rely on.
		this.fModuleViewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		ModuleViewContentProvider contentProvider = new ModuleViewContentProvider();
		this.fModuleViewer.setContentProvider(contentProvider);
		this.fModuleViewer.setComparator(new ModuleViewComparator());
		// The comparer lets the viewer match elements by the model's equals and a path-based hash,
		// so distinct but equal element objects map to the same tree item.
		this.fModuleViewer.setComparer(new ModuleViewComparer());
		this.fModuleViewer.setLabelProvider(new DecoratingStyledCellLabelProvider(new StyledOScriptElementLabelProvider(), 
				PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator(), null));
		this.getSite().setSelectionProvider(this.fModuleViewer);
		// The action group must exist before updateActionBars, which does nothing while the group
		// is null.
		this.fActionGroup = new ModuleViewActionGroup(this);
		this.fActionGroup.fillActionBars(this.getViewSite().getActionBars());
		this.updateActionBars((IStructuredSelection)this.fModuleViewer.getSelection());
		// Creates fVMActionGroup, so this call has to come before hookSelectionChangedEvent
		// registers that group as a selection listener.
		this.createToolbarButtons(contentProvider);
		this.createContextMenu();
		IContextService contextService = this.getSite().getService(IContextService.class);		
		contextService.activateContext("com.weldero.oclipse.ui.contexts.oscriptScope");		
		this.hookDoubleClickAction();
		this.hookSelectionChangedEvent();
		this.hookKeyPressedEvent();			
		IOScriptModel oscriptModel = OScriptModelManager.getOScriptModel();
		// Input is set only after all listeners are hooked, and the model listener is added after
		// the tree has its input.
		this.fModuleViewer.setInput(oscriptModel);
		oscriptModel.addOScriptElementListener(fModelListener);
	}

	@Override
	public void setFocus() {		
		if (this.fModuleViewer != null && !this.fModuleViewer.getControl().isDisposed()) {
			// Pushes the server that owns the selection to the globals view and the selected
			// element to the inspector view, but only when those views are open on the active
			// page.
			IViewPart vGlobals = OclipsePlugin.getActivePage().findView("com.weldero.oclipse.ui.view.globals.GlobalsView");
			if (vGlobals instanceof GlobalsView) {
				((GlobalsView)vGlobals).setSelectedElement(this.getServerForSelectedItem());
			}
			IViewPart vInspector = OclipsePlugin.getActivePage().findView("com.weldero.oclipse.ui.view.inspector.InspectorView");
			if (vInspector instanceof InspectorView) {
				((InspectorView)vInspector).setSelectedElement(this.getSelectedElement());
			}
			// Display.getCurrent is non-null only on a UI thread; from any other thread the focus
			// call runs synchronously on the default display.
			if (Display.getCurrent() != null) {
				this.fModuleViewer.getControl().setFocus();
			} else {
				Display.getDefault().syncExec(new Runnable() {	
					@Override
					public void run() {					
						ModuleView.this.fModuleViewer.getControl().setFocus();
					}				
				});				
			}
		}			
	}	
	
	private void hookSelectionChangedEvent() {
		// Three listeners react to each selection change: the status line text, the
		// context-dependent action bars and the VM action group.
		this.fModuleViewer.addSelectionChangedListener(new StatusBarListener(
				this.getViewSite().getActionBars().getStatusLineManager()));
		this.fModuleViewer.addSelectionChangedListener(new ISelectionChangedListener() {			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {				
				ModuleView.this.updateActionBars((IStructuredSelection)event.getSelection());
			}
		});
		this.fModuleViewer.addSelectionChangedListener(this.fVMActionGroup);			
	}

	private void hookDoubleClickAction() {
		this.fDoubleClickAction = new DoubleClickAction(this);
		this.fModuleViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// The event itself is not passed to the action.
				fDoubleClickAction.run();
			}
		});
	}

	private void hookKeyPressedEvent() {
		this.fModuleViewer.getControl().addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {				
				// Key presses are delegated to the action group; releases are ignored.
				handleKeyPressed(e);
			}

			@Override
			public void keyReleased(KeyEvent e) {				
				// Nothing to do
			}			
		});
	}

	/**
	 * Add module view actions to the tool bar.
	 * @param contentProvider 
	 */
	private void createToolbarButtons(ModuleViewContentProvider contentProvider) {
		IToolBarManager toolBarManager = this.getViewSite().getActionBars().getToolBarManager();
		this.fVMActionGroup = new VMActionGroup(this);
		// Registered with the VM registry here and removed again in dispose.
		VMRegistry.getInstance().addVMRegistrationListener(fVMActionGroup, null);
		this.fVMActionGroup.addToToolBar(toolBarManager);
		toolBarManager.add(new Separator());
		// The inherited-features toggle receives the preference store and the same content
		// provider that this tree uses.
		toolBarManager.add(new ShowInheritedFeaturesAction(this.fPreferenceStore, contentProvider));
	}

	public TreeViewer getModuleViewer() {
		return this.fModuleViewer;
	}

	private void createContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each display and rebuilt by fillContextMenu for the current
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(this.fModuleViewer.getControl());
		this.fModuleViewer.getControl().setMenu(menu);
		// Registering with the site lets other plug-ins contribute entries to this menu.
		this.getSite().registerContextMenu(menuMgr, this.fModuleViewer);
	}
	
	private void fillContextMenu(IMenuManager manager) {		
		IStructuredSelection selection = (IStructuredSelection)this.fModuleViewer.getSelection();
		// The context is set to the current selection before filling, so the entries match what is
		// selected.
		this.fActionGroup.setContext(new ActionContext(selection));
		this.fActionGroup.fillContextMenu(manager);
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException	{
		super.init(site, memento);
		// Kept only for the first PROJECT_LOADED event that finds no expanded-path snapshot.
		this.fViewState = memento;
	}

	@Override
	public void dispose() {		
		// Both listeners registered in createPartControl are removed before the part itself is
		// disposed.
		VMRegistry.getInstance().removeVMRegistrationListener(this.fVMActionGroup);
		OScriptModelManager.getOScriptModel().removeOScriptElementListener(fModelListener);
		super.dispose();
	}
	
	@Override
	public void saveState(IMemento memento) {
		super.saveState(memento);
		this.saveTreeViewerState(memento);
	}

	/**
	 * Stores the scroll offset and one MODEL_ELEMENT child per expanded IOScriptElement, each
	 * holding the element's path; restoreTreeViewerState reads the same keys. Expanded objects of
	 * other types are not saved.
	 */
	public void saveTreeViewerState(IMemento memento) {
		// Save scrollbar position
		ScrollBar scrollBar = this.fModuleViewer.getTree().getVerticalBar();
		// Without a vertical bar the offset is stored as 0.
		int position = scrollBar != null ? scrollBar.getSelection() : 0;
		memento.putInteger(ModuleView.SCROLLBAR_POSITION, position);		

		// Send off to have each expanded element saved
		for (Object obj : this.fModuleViewer.getExpandedElements()) {
			if (obj instanceof IOScriptElement) {
				IMemento childMemento = memento.createChild(ModuleView.MODEL_ELEMENT);
				this.saveElementState(childMemento, (IOScriptElement)obj);
			}
		}
	}

	private void saveElementState(IMemento memento, IOScriptElement element) {		
		if (element instanceof IOScriptElement) {
			memento.putString(ModuleView.MODEL_ELEMENT_PATH, element.getPath());
		}		
	}

	/**
	 * Resolves each saved path through the model and skips paths that are absent or no longer
	 * found. For example, three saved paths of which one module was deleted expand the remaining
	 * two.
	 */
	private void restoreTreeViewerState(IMemento memento) {
		IOScriptElement soEl = null;
		IOScriptModel model = OScriptModelManager.getOScriptModel();
		// A missing key yields null, which leaves the scroll bar untouched.
		Integer position = memento.getInteger(ModuleView.SCROLLBAR_POSITION);
		List<IOScriptElement> elementsToExpand = new ArrayList<IOScriptElement>();
		for (IMemento childMemento: memento.getChildren(ModuleView.MODEL_ELEMENT)) {
			String path = childMemento.getString(ModuleView.MODEL_ELEMENT_PATH);
			if (path != null) {
				soEl = model.getOScriptElement(path);
				if (soEl != null) {
					elementsToExpand.add(soEl);
				}
			}
		}
		if (this.fModuleViewer != null) {
			if (elementsToExpand.size() > 0) {
				// Expansion is replaced only when at least one element resolved, and it is applied
				// before the offset so the tree already has its expanded height when scrolling.
				this.fModuleViewer.setExpandedElements(elementsToExpand.toArray());
			}
			if (position != null) {
				ScrollBar scrollBar = this.fModuleViewer.getTree().getVerticalBar();
				if (scrollBar != null) {
					scrollBar.setSelection(position);
				}
			}			
		}
	}	

	@Override
	public IOScriptElement getSelectedElement() {		
		// Returns null when the viewer is not yet created or the selection holds zero or several
		// items.
		IOScriptElement selectedElement = null;
		if (this.fModuleViewer != null) {
			IStructuredSelection treeViewerSelection = (IStructuredSelection) this.fModuleViewer.getSelection();
			if (treeViewerSelection.size() == 1) {
				selectedElement = (IOScriptElement) treeViewerSelection.getFirstElement();	
			}	
		}
		return selectedElement;
	}

	public IOScriptServer getServerForSelectedItem() {
		IOScriptServer serverOfSelection = null;
		TreeItem[] selectedItems = this.fModuleViewer.getTree().getSelection();
		// The SINGLE tree style allows at most one selected item.
		assert selectedItems.length<2;
		if (selectedItems.length==1) {
			TreeItem currItem = selectedItems[0];
			// Walks up from the selected item through its parent items and returns the first data
			// object that is an IOScriptServer. The result is null when nothing is selected or no
			// ancestor is a server.
			while (currItem!=null) {
				Object data = currItem.getData();
				if (data instanceof IOScriptServer) {
					serverOfSelection = ((IOScriptServer)data);
					break;
				}
				currItem=currItem.getParentItem();
			}
		}
		return serverOfSelection;
	}

	@Override
	public void setSelectedElement(final IOScriptElement element) {
		// Runs asynchronously on the UI thread, so the selection changes only after this call has
		// returned.
		if (this.fModuleViewer != null && element != null) {			
			Display.getDefault().asyncExec(new Runnable() {				
				@Override
				public void run() {
					// Get a list of all the ancestors
					IOScriptElement anElement = element;
					List<IOScriptElement> elements = new ArrayList<IOScriptElement>();				
					// Ancestors are prepended while walking up, stopping at the model, which is
					// the viewer input and not part of any tree path. For an element C whose
					// parents are B, then A, then the model, the path becomes [A, B, C].
					while (anElement != null && !(anElement instanceof IOScriptModel)) {
						elements.add(0, anElement);
						anElement = anElement.getParent();
					}

					// And build a TreePath out of them
					TreePath path = new TreePath(elements.toArray());
					TreeSelection selection = new TreeSelection(path);
					
					// Set the tree view selection
					ModuleView.this.fModuleViewer.setSelection(selection, true);					
				}		
			});			
		}
	}

	public void refresh(final IOScriptElement element) {
		this.refresh(element, false);
	}
	
	public void refresh(final IOScriptElement element, final boolean clearTreeSelection) {
		// On the UI thread the refresh runs at once; elsewhere syncExec blocks the caller until
		// the UI thread has finished it.
		if (Display.getCurrent() != null) {				
			this.doRefresh(element, clearTreeSelection);				
		} else {
			Display.getDefault().syncExec(new Runnable() {		
				@Override
				public void run() {							
					ModuleView.this.doRefresh(element, clearTreeSelection);
				}
			});			
		}			
	}
	
	private void doRefresh(IOScriptElement element, boolean clearTreeSelection) {		
		// Refreshes that arrive after the control is disposed are ignored.
		if (this.fModuleViewer != null && !this.fModuleViewer.getControl().isDisposed()) {
			if (clearTreeSelection) {
				// When asked, the whole selection is dropped, not only items under the refreshed
				// element.
				this.fModuleViewer.setSelection(null);
			}
			this.fModuleViewer.refresh(element);			
		}
	}

	protected void handleKeyPressed(KeyEvent e) {
		this.fActionGroup.handleKeyPressed(e);		
	}	

	private void handleVmUnregisteredEvent(OScriptElementChangeEvent event) {
		// The snapshot is restored by the next PROJECT_LOADED event. Once set, it always takes
		// precedence over the saved memento.
		this.fLastExpandedTreePaths = this.fModuleViewer.getExpandedTreePaths();
		IOScriptElement affectedProject = event.getElement();
		IOScriptServer projectOfSelection = this.getServerForSelectedItem();
		// When the selection lies inside the unloaded project, the selection is cleared and moved
		// to the project node itself; otherwise it is left as it is.
		if (affectedProject.equals(projectOfSelection)) {
			this.refresh(affectedProject, true);	
			this.setSelectedElement(affectedProject);
		} else {
			this.refresh(affectedProject, false);
		}				
	}
	
	protected void updateActionBars(IStructuredSelection selection) {
		// Does nothing before createPartControl has built the action group.
		if (this.fActionGroup != null) {
			this.fActionGroup.setContext(new ActionContext(selection));
			this.fActionGroup.updateActionBars();
		}
	}

	/**
	 * Writes a one-line description of the first selected element to the status line: space
	 * objects as name and ID, non-script features as their value, and anything else as an empty
	 * message. Selections that are not tree selections leave the line unchanged.
	 */
	private class StatusBarListener implements ISelectionChangedListener {		

		private IStatusLineManager statusLineManager;

		public StatusBarListener(IStatusLineManager statusLineManager) {
			this.statusLineManager = statusLineManager;
		}

		@Override
		public void selectionChanged(SelectionChangedEvent event) {			
			ISelection selection = event.getSelection();
			if (selection instanceof ITreeSelection) {
				Object element = ((ITreeSelection)selection).getFirstElement();
				if (element instanceof IOSpaceObject) {
					IOSpaceObject obj = (IOSpaceObject)element;
					if (obj.isTemp()) {
						// Temp objects show a fixed label instead of a name, e.g. ID 42 gives
						// "<Temp Object> (42)".
						this.statusLineManager.setMessage(
								new StringBuilder("<Temp Object>")
								.append(" (").append(obj.getID())
								.append(")").toString());
					} else {
						ObjectName objectName = obj.getFullyQualifiedName();
						String nameString = objectName.toString();
						// ID-style qualified names are replaced by the plain object name, still
						// followed by the ID in brackets.
						if (objectName instanceof ObjectIDStyleName) {
							nameString = obj.getName();
						}
						this.statusLineManager.setMessage(
								new StringBuilder(String.valueOf(nameString))
								.append(" (").append(obj.getID())
								.append(")").toString());
					}
				} else if (element instanceof IFeature && !(element instanceof IScriptFeature)) {
					IFeature feature = (IFeature)element;
					// Object-reference values are looked up on the feature's server and shown by
					// the referenced object's qualified name. If nothing is found the raw value
					// string is shown, and a CoreException from the lookup falls back to the
					// feature's value.
					if (feature.getValueType()==ValueType.OBJREF) {
						ObjectLookup lookup = new ObjectLookup(feature.getOScriptServer());
						IOScriptValue value = feature.getVariable().getValue();
						try {
							IOSpaceObject object = lookup.find(value.getValueString());
							if (object!=null) {
								this.statusLineManager.setMessage(object.getFullyQualifiedName().toString());
							} else {
								this.statusLineManager.setMessage(value.getValueString());
							}
						} catch (CoreException e) {
							this.statusLineManager.setMessage(feature.getValue());
						}
					} else {
						this.statusLineManager.setMessage(feature.getValue());
					}					
				} else {
					this.statusLineManager.setMessage("");
				}
			}			
		}		
	}

	/**
	 * Model events may arrive on any thread: refresh handles the thread switch itself, while the
	 * project cases post their work with asyncExec.
	 */
	private class ModuleViewOScriptElementListener implements IOScriptElementListener {		

		@Override
		public void oscriptElementChanged(final OScriptElementChangeEvent event) {
			// CHILD_ADDED and CHILD_REMOVED refresh the event parent. ELEMENT_CHANGED refreshes the
			// element, or its parent for features. PROJECT_LOADED restores expansion, and
			// PROJECT_UNLOADED is handled on the UI thread. Other types are ignored.
			switch (event.getType()) {					
			case OScriptElementChangeEvent.CHILD_ADDED:
			case OScriptElementChangeEvent.CHILD_REMOVED:
				ModuleView.this.refresh(event.getParent());
				break;			
			case OScriptElementChangeEvent.ELEMENT_CHANGED:
				IOScriptElement element = event.getElement();
				if (element instanceof IFeature) {
					// The feature changed event has the module as a parent, not the module viewer feature
					ModuleView.this.refresh(event.getParent());
				} else {
					ModuleView.this.refresh(element);
				}
				break;
			case OScriptElementChangeEvent.PROJECT_LOADED:
				// Restore the previously expanded tree state
				Display.getDefault().asyncExec(new Runnable() {			
					@Override
					public void run() {
						// A snapshot from an earlier unload wins; the memento is used only when no
						// unload has happened yet.
						if (ModuleView.this.fLastExpandedTreePaths != null) {
							if (ModuleView.this.fModuleViewer != null) {
								ModuleView.this.fModuleViewer.setExpandedTreePaths(
										ModuleView.this.fLastExpandedTreePaths);
							}
						} else if (ModuleView.this.fViewState != null) {
							try {
								ModuleView.this.restoreTreeViewerState(ModuleView.this.fViewState);								
							} catch (RuntimeException e) {
								OclipsePlugin.logError("Error restoring module viewer state", e);
							}							
							// Cleared even after a failure, so the memento is applied at most
							// once.
							ModuleView.this.fViewState = null;
						}
						// The loaded project's node is refreshed after expansion has been
						// restored.
						ModuleView.this.refresh(event.getElement());
					}				
				});				
				break;
			case OScriptElementChangeEvent.PROJECT_UNLOADED:
				// VM unregistered
				Display.getDefault().asyncExec(new Runnable() {					
					@Override
					public void run() {
						ModuleView.this.handleVmUnregisteredEvent(event);						
					}					
				});					
				break;
			default:
				// Unknown event type							
			}			
		}		
	}

}
