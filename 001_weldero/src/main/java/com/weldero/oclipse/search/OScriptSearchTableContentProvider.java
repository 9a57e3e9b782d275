/*
 * Supplies the rows of a search result table from an OScriptSearchResult and keeps them in step
 * with later changes. The constructor registers the provider as a model listener and dispose
 * removes it, so each instance must be disposed. getElements caps the first rows at the page's
 * element limit, and elementsChanged applies adds, updates and removals on the UI thread under the
 * same cap. When a project is unloaded, oscriptElementChanged strips the matches of each result
 * element on that server and passes those elements to elementsChanged.
 */
package com.weldero.oclipse.search;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;

public class OScriptSearchTableContentProvider implements IOScriptSearchContentProvider, IOScriptElementListener {

	private TableViewer fViewer;
	private OScriptSearchResultPage fPage;
	private OScriptSearchResult fResult;

	public OScriptSearchTableContentProvider(OScriptSearchResultPage page, TableViewer viewer) {
		fPage = page;
		fViewer = viewer;
		OScriptModelManager.getOScriptModel().addOScriptElementListener(this);
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// fResult stays null until a search result becomes the input, and elementsChanged and the
		// unload handler both read it.
		if (newInput instanceof OScriptSearchResult) {
			fResult = (OScriptSearchResult) newInput;
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		Object[] elementsToShow = new Object[0];
		if (inputElement instanceof OScriptSearchResult) {
			Object[] elements = ((OScriptSearchResult) inputElement).getElements();
			// With a limit of 100 and 250 elements, only the first 100 are copied; with no limit,
			// the result's own array is returned.
			if (elementsAreLimited() && elements.length > getElementLimit()) {
				elementsToShow = new Object[getElementLimit()];
				System.arraycopy(elements, 0, elementsToShow, 0, getElementLimit());
			} else {
				elementsToShow = elements;
			}
		}
		return elementsToShow;
	}

	@Override
	public void dispose() {		
		OScriptModelManager.getOScriptModel().removeOScriptElementListener(this);
	}

	@Override
	public void elementsChanged(Object[] objects) {		
		// SWT widgets may only be touched on the display thread, so this work runs later there.
		// fResult and the row count are read when it runs, not when it is queued.
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				for (Object obj : objects) {
					// An element with matches is refreshed if it already has a row, or added only
					// while the table is under the limit; an element with no matches loses its
					// row.
					if (fResult.getMatchCount(obj) > 0) {
						if (fViewer.testFindItem(obj) != null) {
							fViewer.update(obj, null);
						} else if (!elementsAreLimited() || fViewer.getTable().getItemCount() < getElementLimit()) {
							fViewer.add(obj);
						}
					} else {
						fViewer.remove(obj);
					}
				}
			}
		});
	}
		
	@Override
	public void clear() {
		fViewer.refresh();
	}
	
	private boolean elementsAreLimited() {
		// A null or -1 limit means no cap. getElementLimit unboxes the value, so it is only called
		// after this returns true.
		if (fPage.getElementLimit() == null || fPage.getElementLimit() == -1) {
			return false;
		} else {
			return true;
		}
	}
	
	private int getElementLimit() {
		return fPage.getElementLimit();
	}

	@Override
	public void oscriptElementChanged(OScriptElementChangeEvent event) {
		List<Object> changedElements = new ArrayList<Object>();
		// For PROJECT_UNLOADED events, every result element on the changed element's server loses
		// all its matches and is then refreshed in the table.
		if (event.getType() == OScriptElementChangeEvent.PROJECT_UNLOADED && fResult != null) {
			IOScriptServer server = event.getElement().getOScriptServer();
			for (Object element : fResult.getElements()) {
				if (element instanceof IOScriptElement) {
					if (server.equals(((IOScriptElement)element).getOScriptServer())) {
						fResult.removeMatches(fResult.getMatches(element));
						changedElements.add(element);
					}
				}
			}
			// An empty change set schedules no UI work.
			if (changedElements.size() > 0) {
				elementsChanged(changedElements.toArray());
			}
		}
	}
}
