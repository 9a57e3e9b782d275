/*
 * Shows the global variables of the script VM for the selected server's project as a two-column
 * Name/Value tree. createPartControl builds the tree. When the module view is open, it also
 * subscribes to that view's post-selection events and loads the server the module view currently
 * points at. On each selection change a server is resolved, and setSelectedElement asks VMRegistry
 * for that project's VM. It copies vm.listGlobals() into a collator-sorted TreeMap and hands the
 * map to the viewer as input, where GlobalsViewContentProvider turns each entry into a variable
 * row. dispose removes the module-view listener again.
 */
package com.weldero.oclipse.ui.view.globals;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.ui.view.IOScriptElementViewPart;
import com.weldero.oclipse.ui.view.module.ModuleView;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.rmi.RemoteException;
import java.text.Collator;
import java.util.Locale;
import java.util.TreeMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;

public class GlobalsView extends ViewPart implements IOScriptElementViewPart, ISelectionChangedListener {

	/**
	 * Created in createPartControl and null before it; setSelectedElement checks for that.
	 */
	private TreeViewer fViewer;
	/**
	 * Server whose globals are shown. selectionChanged compares against it by reference to skip
	 * reloading the same server.
	 */
	private IOScriptServer fSelectedServer;
	private GlobalsViewContentProvider fProvider;
	/**
	 * Kept only so dispose can unregister the listener; it stays null when no module view was open
	 * at creation.
	 */
	private ModuleView fModuleView;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) {
		// SWT.VIRTUAL lets the tree create items lazily as they scroll into view, and SWT.MULTI
		// allows several rows to be selected.
		Tree tree = new Tree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
		GridData data = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		TableLayout layout = new TableLayout();

		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(data);
		tree.setLayout(layout);

		fViewer = new TreeViewer(tree);
		fProvider = new GlobalsViewContentProvider();
		fViewer.setContentProvider(fProvider);
		fViewer.setUseHashlookup(true);

		TreeViewerColumn viewerColumn = new TreeViewerColumn(fViewer, SWT.NONE);
		viewerColumn.setLabelProvider(new GlobalsViewLabelProvider(GlobalsViewLabelProvider.GLOBALS_COLUMN_NAME));
		viewerColumn.getColumn().setResizable(true);
		viewerColumn.getColumn().setText("Name");
		// The column id doubles as the weight: Name gets weight 1 and Value weight 2. In a
		// 300-pixel-wide tree, Name takes about 100 pixels and Value about 200.
		layout.addColumnData(new ColumnWeightData(GlobalsViewLabelProvider.GLOBALS_COLUMN_NAME, true));

		viewerColumn = new TreeViewerColumn(fViewer, SWT.NONE);
		viewerColumn.setLabelProvider(new GlobalsViewLabelProvider(GlobalsViewLabelProvider.GLOBALS_COLUMN_VALUE));
		viewerColumn.getColumn().setResizable(true);
		viewerColumn.getColumn().setText("Value");
		layout.addColumnData(new ColumnWeightData(GlobalsViewLabelProvider.GLOBALS_COLUMN_VALUE, true));

		// A plain string is not a SortedMap, so the content provider returns no rows until a
		// server is loaded.
		fViewer.setInput("root");
		
		// If the module view is not open, no listener is registered and the tree stays empty until
		// setSelectedElement is called directly.
		IViewPart viewPart = OclipsePlugin.getActivePage().findView("com.weldero.oclipse.ui.view.module.ModuleView");
		if(viewPart instanceof ModuleView){
			ModuleView moduleExplorer = (ModuleView)viewPart;
			moduleExplorer.getModuleViewer().addPostSelectionChangedListener(this);
			fModuleView = moduleExplorer;
			setSelectedElement(moduleExplorer.getServerForSelectedItem());
		}
		
		// Activates the oscriptScope context through this part's site, so bindings scoped to it
		// apply to this view.
		IContextService contextService = getSite().getService(IContextService.class);
	    contextService.activateContext("com.weldero.oclipse.ui.contexts.oscriptScope");
	}
	
	@Override
	public void dispose() {
		if(fModuleView != null){
			fModuleView.getModuleViewer().removePostSelectionChangedListener(this);
		}
		super.dispose();
		
	}	

	@Override
	public IOScriptElement getSelectedElement() {
		return fSelectedServer;
	}

	@Override
	public void setFocus() {
	}

	@Override
	public void setSelectedElement(IOScriptElement element) {
		// Does nothing before createPartControl or after the tree is disposed, since setInput
		// would touch a missing widget.
		if(fViewer != null && !fViewer.getControl().isDisposed()) {
			IProject project;
			// Ordering names with a US-locale collator sorts them by collation rules rather than
			// raw character codes. Being a SortedMap is also what getElements requires to produce
			// rows.
			TreeMap<String, Long> globals = new TreeMap<String, Long>(Collator.getInstance(Locale.US));
			IOScriptVM vm = null;
			
			if(element instanceof IOScriptServer) {
				IOScriptServer server = (IOScriptServer)element;
				
				project = server.getEclipseProject();
				
				// For a closed project nothing changes, and the previously shown globals stay in
				// the tree.
				if(project.isOpen()) {
					vm = VMRegistry.getInstance().getVM(project);
					
					if(vm != null) {
						try {
							// Must come before setInput, because setInput makes the provider build
							// variables right away with this server.
							fProvider.setProject(server);
							globals.putAll(vm.listGlobals());
							
							fViewer.setInput(globals);
							fSelectedServer = server;
						} catch(RemoteException e) {
							VMRegistry.getInstance().checkVitality(project);
							OclipsePlugin.log(e);
						}
					} else {
						fViewer.setInput(null);
					}
				}
			} else {
				// A null or non-server element clears the tree.
				fViewer.setInput(null);
			}
		}
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// An empty selection clears the tree first, and processing continues. The first element is
		// then null, so the server is looked up from the module view.
		if (event.getSelection().isEmpty()) {
			this.setSelectedElement(null);
		}

		if (event.getSelection() instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) event
					.getSelection();

			// With several items selected, only the first one decides the server.
			IOScriptElement element = (IOScriptElement) selection
					.getFirstElement();
			
			IOScriptServer newServer = null;

			if(element instanceof IOScriptServer) {
				newServer = (IOScriptServer)element;
			} else {
			
				// For any element that is not a server, the server comes from the module view's
				// current selection.
				IViewPart viewPart = OclipsePlugin.getActivePage().findView(
						"com.weldero.oclipse.ui.view.module.ModuleView");
				
				if(viewPart instanceof ModuleView) {
					ModuleView moduleView = (ModuleView)viewPart;
					
					newServer = moduleView.getServerForSelectedItem();
				}
			}
			
			// Reselecting another item of the same server does not reload the globals.
			// fSelectedServer is assigned before the call, so the new server is recorded even if
			// loading fails.
			if(newServer != fSelectedServer) {
				fSelectedServer = newServer;
				this.setSelectedElement(fSelectedServer);
			}
		}
	}
}
