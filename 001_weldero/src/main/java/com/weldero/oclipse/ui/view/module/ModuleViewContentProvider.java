package com.weldero.oclipse.ui.view.module;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree of the Module Explorer over the OScript model: servers, their fragments, modules, OSpaces,
 * objects and features, as each element lists its children. Objects can also list their inherited
 * features.
 */
public class ModuleViewContentProvider implements ITreeContentProvider {

	private static final Object[] NO_ELEMENTS = new Object[0];

	private boolean fShowInheritedFeatures = false;

	private Viewer fViewer;

	/**
	 * Refreshes the viewer only on an actual change, and only once inputChanged has attached one.
	 */
	public void showInheritedFeatures(boolean show) {
		if (show != fShowInheritedFeatures) {
			fShowInheritedFeatures = show;
			if (fViewer != null) {
				fViewer.refresh();
			}
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The input is the model, whose children are the servers.
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (!(parentElement instanceof IOScriptElement)) {
			return NO_ELEMENTS;
		}
		List<IOScriptElement> children = new ArrayList<IOScriptElement>(((IOScriptElement) parentElement).getChildren());
		// Inherited features follow the object's child objects and own features.
		if (fShowInheritedFeatures && parentElement instanceof IOSpaceObject) {
			children.addAll(((IOSpaceObject) parentElement).getInheritedFeatures());
		}
		return children.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof IOScriptElement ? ((IOScriptElement) element).getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (!(element instanceof IOScriptElement)) {
			return false;
		}
		return ((IOScriptElement) element).hasChildren() || (fShowInheritedFeatures
				&& element instanceof IOSpaceObject && ((IOSpaceObject) element).hasInheritedFeatures());
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		fViewer = viewer;
	}
}
