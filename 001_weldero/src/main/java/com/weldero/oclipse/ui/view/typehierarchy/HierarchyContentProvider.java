package com.weldero.oclipse.ui.view.typehierarchy;

import com.weldero.oclipse.model.oscript.IOSpaceObject;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Tree content over an ObjectHierarchy: the objects at the top of the hierarchy, and below each
 * object the subobjects the hierarchy holds for it. The viewer input only triggers the display.
 */
public class HierarchyContentProvider implements ITreeContentProvider {

	private static final Object[] NO_ELEMENTS = new Object[0];

	private ObjectHierarchy fHierarchy;

	public HierarchyContentProvider(ObjectHierarchy hierarchy) {
		fHierarchy = hierarchy;
	}

	/**
	 * The top objects are held under the null key.
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		return toArray(fHierarchy.getSubobjects(null));
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return parentElement instanceof IOSpaceObject ? toArray(fHierarchy.getSubobjects((IOSpaceObject) parentElement)) : NO_ELEMENTS;
	}

	/**
	 * The parent in this tree is the inherited parent, which is null at the top.
	 */
	@Override
	public Object getParent(Object element) {
		return element instanceof IOSpaceObject ? fHierarchy.getPrototypeObject((IOSpaceObject) element) : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	/**
	 * An object the hierarchy does not hold gives null, shown as no elements.
	 */
	private Object[] toArray(List<IOSpaceObject> objects) {
		return objects == null ? NO_ELEMENTS : objects.toArray();
	}
}
