/*
 * Shows one model element's variable as an expandable Name/Value tree, driven by selections in
 * other viewers. When the module view and the OScript navigator are open, createPartControl
 * subscribes to their post-selection events, loading the module view's current selection first;
 * setInterest can add one more viewer. Each selection change passes the first selected
 * IOScriptElement to the inspector view found on the active page, and setSelectedElement makes it
 * the tree input. InspectorViewContentProvider then shows a feature's variable as the single root,
 * and dispose detaches all of these listeners.
 */
package com.weldero.oclipse.ui.view.inspector;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.ui.view.IOScriptElementViewPart;
import com.weldero.oclipse.ui.view.module.ModuleView;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.part.ViewPart;

public class InspectorView extends ViewPart implements IOScriptElementViewPart, ISelectionChangedListener {

	private TreeViewer fViewer;
	/**
	 * Extra viewer added through setInterest, listened to with plain selection events; at most one
	 * is held at a time.
	 */
	private Viewer fInterest;
	/**
	 * Kept so dispose can unregister; null when the module view was not open at creation.
	 */
	private ModuleView fModuleView;
	/**
	 * Kept so dispose can unregister; null when the navigator was not open at creation.
	 */
	private CommonNavigator fNavigator;
	
	@Override
	public void dispose() {
		// Detaches from the setInterest viewer, the module view and the navigator.
		if (fInterest != null) {
			fInterest.removeSelectionChangedListener(this);
		}
		if (fModuleView != null) {
			fModuleView.getModuleViewer().removePostSelectionChangedListener(this);
			fModuleView = null;
		}
		if (fNavigator != null) {
			fNavigator.getCommonViewer().removePostSelectionChangedListener(this);
			fNavigator = null;
		}
		super.dispose();
	}		
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent) {
		Tree tree = new Tree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.VIRTUAL);
		GridData data = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL
				| GridData.GRAB_VERTICAL);
		TableLayout layout = new TableLayout();

		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		tree.setLayoutData(data);
		tree.setLayout(layout);

		fViewer = new TreeViewer(tree);
		fViewer.setContentProvider(new InspectorViewContentProvider());
		fViewer.setUseHashlookup(true);

		TreeViewerColumn viewerColumn = new TreeViewerColumn(fViewer, SWT.NONE);
		viewerColumn.setLabelProvider(new InspectorViewLabelProvider(InspectorViewLabelProvider.INSPECTOR_COLUMN_NAME));
		viewerColumn.getColumn().setResizable(true);
		viewerColumn.getColumn().setText("Name");
		layout.addColumnData(new ColumnWeightData(InspectorViewLabelProvider.INSPECTOR_COLUMN_NAME, true));

		viewerColumn = new TreeViewerColumn(fViewer, SWT.NONE);
		viewerColumn.setLabelProvider(new InspectorViewLabelProvider(InspectorViewLabelProvider.INSPECTOR_COLUMN_VALUE));
		viewerColumn.getColumn().setResizable(true);
		viewerColumn.getColumn().setText("Value");
		layout.addColumnData(new ColumnWeightData(InspectorViewLabelProvider.INSPECTOR_COLUMN_VALUE, true));

		// The placeholder is not an IFeature, so the tree starts empty and getSelectedElement
		// returns null.
		fViewer.setInput("Root");
		
		IViewPart moduleExpViewPart = OclipsePlugin.getActivePage().findView("com.weldero.oclipse.ui.view.module.ModuleView");
		
		if(moduleExpViewPart instanceof ModuleView){
			ModuleView moduleExplorer = (ModuleView)moduleExpViewPart;
			
			moduleExplorer.getModuleViewer().addPostSelectionChangedListener(this);
			fModuleView = moduleExplorer;
			// Only the module view supplies initial content; the navigator affects later
			// selections only.
			setSelectedElement(moduleExplorer.getSelectedElement());
		}
		
		IViewPart oscriptExpViewPart = OclipsePlugin.getActivePage().findView("com.weldero.oclipse.ui.navigator.OScriptView");
		
		if(oscriptExpViewPart instanceof CommonNavigator){
			CommonNavigator oscriptExplorer = (CommonNavigator)oscriptExpViewPart;
			
			oscriptExplorer.getCommonViewer().addPostSelectionChangedListener(this);
			fNavigator = oscriptExplorer;
		}
		
		IContextService contextService = getSite().getService(IContextService.class);
	    contextService.activateContext("com.weldero.oclipse.ui.contexts.oscriptScope");
	}
	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {
	}
	
	public void setInterest(Viewer viewer) {
		// The previous viewer is detached first, so only the latest one feeds this view. A null
		// viewer throws on the add call after that detach.
		if(fInterest != null) {
			fInterest.removeSelectionChangedListener(this);
		}
		
		fInterest = viewer;
		fInterest.addSelectionChangedListener(this);
	}
	
	
	/* * (non-Javadoc)
	 * @see com.weldero.oclipse.ui.view.IOScriptElementViewPart#getSelectedElement()
	 */
	@Override
	public IOScriptElement getSelectedElement() {
		IOScriptElement selected = null;
		
		// The tree input is the shown element; a placeholder or null input yields null.
		Object input = fViewer.getInput();
		
		if(input instanceof IOScriptElement) {
			selected = (IOScriptElement)input;
		}
		
		return selected;
	}

	/* (non-Javadoc)
	 * @see com.weldero.oclipse.ui.view.IOScriptElementViewPart#setSelectedElement(com.weldero.oclipse.model.oscript.IOScriptElement)
	 */
	@Override
	public void setSelectedElement(IOScriptElement element) {
		this.fViewer.setInput(element);
		// Level 2 expands the root variable so its direct children are visible, while deeper
		// levels stay collapsed.
		this.fViewer.expandToLevel(2);
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// Updates the inspector registered on the active page under this id rather than this
		// instance directly; if none is found, the event is ignored.
		IViewPart viewPart = OclipsePlugin.getActivePage().findView("com.weldero.oclipse.ui.view.inspector.InspectorView");
		
		if(viewPart instanceof InspectorView) {
			InspectorView view = (InspectorView)viewPart;
		
			// Clears the tree. The structured check below then sees a null first element and
			// changes nothing more.
			if (event.getSelection().isEmpty()) {
				view.setSelectedElement(null);
			}
	
			if (event.getSelection() instanceof IStructuredSelection) {
				IStructuredSelection selection = (IStructuredSelection) event
						.getSelection();
	
				Object element = selection.getFirstElement();
	
				// Selecting anything other than an IOScriptElement leaves the current input in
				// place.
				if(element instanceof IOScriptElement) {
					view.setSelectedElement((IOScriptElement) element);
				}
			}
		}
	}
}
