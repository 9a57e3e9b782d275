/*
 * A table viewer that lists features of its input object and offers two toggles: showing inherited
 * features, and sorting and labelling by defining object. The content provider holds the inherited
 * flag and the label provider holds the defining-object flag; each flag is mirrored to its toolbar
 * action, and the defining-object flag also goes to the sorter. The public setters wrap the
 * no-redraw helpers with redraw suspended and a refresh. Turning inherited features on forces
 * defining-object sorting off and disables its action. Both toggles and the scroll position
 * round-trip through a memento, and an invalid selection is recovered by matching feature names.
 */
package com.weldero.oclipse.ui.view.typehierarchy;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.actions.OScriptElementDoubleClickAction;
import com.weldero.oclipse.ui.view.typehierarchy.actions.ShowInheritedFeaturesAction;
import com.weldero.oclipse.ui.view.typehierarchy.actions.SortByDefiningObjectAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;

public class FeaturesViewer extends TableViewer {

	private static final String TAG_SHOWINHERITED = "showinherited"; //$NON-NLS-1$
	private static final String TAG_SORTBYDEFININGTYPE = "sortbydefiningtype"; //$NON-NLS-1$
	private static final String TAG_VERTICAL_SCROLL = "mv_vertical_scroll"; //$NON-NLS-1$

	private FeaturesLabelProvider fLabelProvider = new FeaturesLabelProvider();

	private ShowInheritedFeaturesAction fShowInheritedMembersAction;
	private SortByDefiningObjectAction fSortByDefiningObjectAction;
	private DoubleClickAction fDoubleClickAction;

	/**
	 * Double-clicks act on the first selected element of this viewer; the element and object
	 * handlers do nothing in this subclass.
	 */
	private class DoubleClickAction extends OScriptElementDoubleClickAction {

		public DoubleClickAction(Shell shell) {
			super(shell);
		}
		
		@Override
		protected IOScriptElement getSelectedElement() {
			// Assumes a structured selection whose first element is an IOScriptElement, or null
			// when nothing is selected.
			IStructuredSelection selection = (IStructuredSelection) FeaturesViewer.this.getSelection();
			IOScriptElement ospaceItem = (IOScriptElement) selection.getFirstElement();

			return ospaceItem;
		}

		@Override
		protected void handleElement(IOScriptElement ospaceItem) {
		}
		
		@Override
		protected void handleOSpaceObject(IOSpaceObject ospaceItem) {
		}
	}
	

	public FeaturesViewer(Composite parent, ObjectHierarchy hierarchy, IWorkbenchPart part) {
		// SWT.MULTI allows several rows to be selected, and handleInvalidSelection keeps as many
		// of them as it can.
		super(new Table(parent, SWT.MULTI));

		// inject a decorating label provider to enable workbench decorations
		
		setLabelProvider(new DecoratingLabelProvider(fLabelProvider, OclipsePlugin.getDefault().getWorkbench().getDecoratorManager()));
		// The content provider must be set before the no-redraw helpers run, because they read it
		// back through getContentProvider with a cast.
		setContentProvider(new FeaturesContentProvider());

		HierarchyViewerSorter sorter = new HierarchyViewerSorter();
		sorter.setSortByDefiningType(false);
		setSorter(sorter);

		fShowInheritedMembersAction = new ShowInheritedFeaturesAction(this, false);
		fSortByDefiningObjectAction = new SortByDefiningObjectAction(this, false);

		// One action instance is created here and reused for every double-click.
		fDoubleClickAction = new DoubleClickAction(getControl().getShell());
		
		addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				fDoubleClickAction.run();
			}
		});
		
		// Runs after the actions exist, since the helpers set their checked and enabled states;
		// this brings the actions, label provider and sorter into agreement before any input is
		// shown.
		showInheritedFeaturesNoRedraw(false);
		sortByDefiningObjectNoRedraw(false);
	}

	/**
	 * Updates every piece of inherited-feature state without refreshing; the caller must refresh
	 * afterwards.
	 */
	private void showInheritedFeaturesNoRedraw(boolean on) {
		FeaturesContentProvider cprovider = (FeaturesContentProvider) getContentProvider();
		cprovider.showInheritedFeatures(on);
		fShowInheritedMembersAction.setChecked(on);
		if (on) {
			fLabelProvider.turnOn(2);
		} else {
			fLabelProvider.turnOff(2);
		}
		
		// Inherited features and defining-object sorting exclude each other: turning inherited on
		// clears sorting and disables its action, and turning it off only re-enables the action,
		// leaving sorting off.
		if (on) {
			sortByDefiningObjectNoRedraw(false);
		}
		
		fSortByDefiningObjectAction.setEnabled(!on);
	}
	
	public void showInheritedFeatures(boolean on) {
		// An unchanged value returns early, which avoids a needless refresh.
		if (on == isShowInheritedFeatures()) {
			return;
		}
		// Redraw is suspended so the update and refresh paint once, and the finally re-enables it
		// even if refresh throws.
		try {
			getTable().setRedraw(false);
			showInheritedFeaturesNoRedraw(on);
			refresh();
		} finally {
			getTable().setRedraw(true);
		}
	}
	
	/**
	 * The defining-object flag is kept in step in three places: the action's check mark, the label
	 * provider's prefix and the sorter's ordering.
	 */
	private void sortByDefiningObjectNoRedraw(boolean on) {
		fSortByDefiningObjectAction.setChecked(on);
		fLabelProvider.setShowDefiningObject(on);
		
		((HierarchyViewerSorter) getSorter()).setSortByDefiningType(on);		
	}
	
	public void sortByDefiningObject(boolean on) {
		// The current value is read from the label provider's flag.
		if (on == isShowDefiningObject()) {
			return;
		}
		try {
			getTable().setRedraw(false);
			sortByDefiningObjectNoRedraw(on);
			refresh();
		} finally {
			getTable().setRedraw(true);
		}
	}
	

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, oldInput);
	}

	public boolean isShowInheritedFeatures() {
		return ((FeaturesContentProvider) getContentProvider()).isShowInheritedFeatures();
	}

	public boolean isShowDefiningObject() {
		return fLabelProvider.isShowDefiningObject();
	}

	/**
	 * Stores both flags as "true" or "false" strings, plus the vertical scroll position, or 0 when
	 * the table has no vertical bar.
	 */
	public void saveState(IMemento memento) {
		memento.putString(TAG_SHOWINHERITED, String.valueOf(isShowInheritedFeatures()));
		memento.putString(TAG_SORTBYDEFININGTYPE, String.valueOf(isShowDefiningObject()));

		ScrollBar bar = getTable().getVerticalBar();
		int position = 0;
		if (bar != null) {
			position = bar.getSelection();
		}
		memento.putString(TAG_VERTICAL_SCROLL, String.valueOf(position));
	}

	public void restoreState(IMemento memento) {
		// Refreshes once first; the two setters below refresh again only when their value actually
		// changes.
		getControl().setRedraw(false);
		refresh();
		getControl().setRedraw(true);

		// Boolean.valueOf yields false for a missing key or any text other than "true", so an
		// empty memento leaves both toggles off.
		boolean showInherited = Boolean.valueOf(memento.getString(TAG_SHOWINHERITED));
		showInheritedFeatures(showInherited);
		
		boolean showDefiningTypes = Boolean.valueOf(memento.getString(TAG_SORTBYDEFININGTYPE));
		sortByDefiningObject(showDefiningTypes);

		ScrollBar bar = getTable().getVerticalBar();
		if (bar != null) {
			// Reads back the string written by saveState; null means no stored position, and the
			// scroll bar is then left where it is.
			Integer vScroll = memento.getInteger(TAG_VERTICAL_SCROLL);
			if (vScroll != null) {
				bar.setSelection(vScroll);
			}
		}
	}


	public void dispose() {
	}

	public void initContextMenu(IMenuListener menuListener, String popupId, IWorkbenchPartSite viewSite) {
		MenuManager menuMgr = new MenuManager();
	     // The menu is emptied before each showing, so the listener rebuilds its contents every
	     // time; registering it with the site also lets others contribute under popupId with this
	     // viewer as the selection provider.
	     menuMgr.setRemoveAllWhenShown(true);
	     menuMgr.addMenuListener(menuListener);
	     Menu menu = menuMgr.createContextMenu(getTable());
	     getTable().setMenu(menu);
	     viewSite.registerContextMenu(popupId, menuMgr, this);
	}

	public void contributeToContextMenu(IMenuManager menu) {
	}

	public void contributeToToolBar(ToolBarManager tbm) {
		tbm.add(fShowInheritedMembersAction);
		tbm.add(fSortByDefiningObjectAction);
	}


	@Override
    protected void handleInvalidSelection(ISelection invalidSelection, ISelection newSelection) {
		// Both selections must be structured, because toList returns null for any other kind.
		List<Object> oldSelections = toList(invalidSelection);
		List<Object> newSelections = toList(newSelection);
	
		// When nothing was selected before, the given new selection is used as is.
		if (!oldSelections.isEmpty()) {
			// lets keep the old selections
			ArrayList<Object> newSelectionElements = new ArrayList<Object>(newSelections);
	
			// verify that our currently displayed elements contain
			// the selections
			Object[] currentElements = getFilteredChildren(getInput());
			for (int i = 0; i < oldSelections.size(); i++) {
				Object current = oldSelections.get(i);

				// only features will be preserved as selections
				if (current instanceof IFeature) {
					if (!newSelections.contains(current)) {
						// try to recover by finding a feature with the same name
						IFeature similar = findSimilarFeature((IFeature) current, currentElements);
						if (similar != null) {
							newSelectionElements.add(similar);
						}
					}				
				}
			}
			if (!newSelectionElements.isEmpty()) {
				newSelection = new StructuredSelection(newSelectionElements);
			} else if (currentElements.length > 0) {
				newSelection = new StructuredSelection(currentElements[0]);
			}
		}
	
		// Sets the chosen selection on the table, then reports it to selection listeners.
		setSelection(newSelection);
		updateSelection(newSelection);
	}

	private List<Object> toList(ISelection selection) {
		List<Object> result = null;
		if (selection instanceof IStructuredSelection) {
			result = ((IStructuredSelection) selection).toList();
		}
		return result;
	}

	/**
	 * Linear scan that returns the first feature whose name equals the reference's. Elements that
	 * are not features are skipped, and null is returned when none match.
	 */
	private IFeature findSimilarFeature(IFeature referenceFeature, Object[] sourceSet) {
		String featureName = referenceFeature.getName();
		Object[] os = sourceSet;
		for (int i = 0, length = sourceSet.length; i < length; i++) {
			Object element = os[i];
			if (element instanceof IFeature) {
				IFeature feature = (IFeature)element;
				if (feature.getName().equals(featureName)) {
					return feature;
				}
			}
		}

		return null;
	}

}
