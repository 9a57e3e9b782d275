/*
 * Gives search results a two-level tree: getElements turns the result into its distinct servers,
 * and getChildren picks from the page's current input the matched elements of one server. Any
 * other element is a leaf whose parent is its server, and every change refreshes the whole tree.
 */
package com.weldero.oclipse.search;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptServer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.swt.widgets.Display;

/**
 * Feeds the result tree: the servers of the matched elements at the top, each with its matched
 * elements below, so the results of different servers stay apart.
 */
public class OScriptSearchTreeContentProvider implements IOScriptSearchContentProvider, ITreeContentProvider {

	private TreeViewer fViewer;
	private OScriptSearchResultPage fPage;

	public OScriptSearchTreeContentProvider(OScriptSearchResultPage page, TreeViewer viewer) {
		fPage = page;
		fViewer = viewer;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The linked set drops repeated servers but keeps first-seen order, so elements on servers
		// A, B, A give roots A, B.
		Set<IOScriptServer> servers = new LinkedHashSet<IOScriptServer>();
		if (inputElement instanceof OScriptSearchResult) {
			for (Object element : ((OScriptSearchResult) inputElement).getElements()) {
				servers.add(((IOScriptElement) element).getOScriptServer());
			}
		}
		return servers.toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		List<Object> children = new ArrayList<Object>();
		// Children come from the page's input, not from the tree's input element; with no input
		// every server is empty.
		AbstractTextSearchResult result = fPage.getInput();
		if (parentElement instanceof IOScriptServer && result != null) {
			for (Object element : result.getElements()) {
				if (parentElement.equals(((IOScriptElement) element).getOScriptServer())) {
					children.add(element);
				}
			}
		}
		return children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof IOScriptServer ? null : ((IOScriptElement) element).getOScriptServer();
	}

	@Override
	public boolean hasChildren(Object element) {
		// Each server reports children, even one the filter leaves empty.
		return element instanceof IOScriptServer;
	}

	@Override
	public void elementsChanged(Object[] changedElements) {
		// Posted to the UI thread, whichever thread reports the change.
		Display.getDefault().asyncExec(() -> fViewer.refresh());
	}

	@Override
	public void clear() {
		fViewer.refresh();
	}
}
