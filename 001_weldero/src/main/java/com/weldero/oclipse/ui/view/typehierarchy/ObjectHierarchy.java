package com.weldero.oclipse.ui.view.typehierarchy;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oscript.ObjectID;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class ObjectHierarchy {
	
	/**
	 * Set before a refresh runs. If context.run throws, it stays true, so the next
	 * ensureRefreshedTypeHierarchy rebuilds even for the same input.
	 */
	protected boolean fHierarchyRefreshNeeded = false;
	
	/**
	 * The object whose hierarchy is shown, or <code>null</code> if none is given.
	 */
	protected IOSpaceObject fFocusObject;

	/**
	 * The OSpace whose objects are shown, or <code>null</code> if none is given.
	 */
	protected IOSpace fInputOSpace;
	
	/**
	 * The content of the hierarchy, the key is the inherited parent type and the values
	 * are the inherited children types of the key type. Looking up an unknown key
	 * creates and stores an empty set for it.
	 */
	protected Map<IOSpaceObject,Set<IOSpaceObject>> fCachedSubobjects = new HashMap<IOSpaceObject,Set<IOSpaceObject>>() {
		// Objects at the top of a prototype chain are stored under the null key. Because get
		// inserts an empty set, only containsKey tells whether an object is known.
		private static final long serialVersionUID = 1L;

		@Override
		public Set<IOSpaceObject> get(Object key) {
			Set<IOSpaceObject> result = super.get(key);
			if (result == null) {
				result = new HashSet<IOSpaceObject>();
				put((IOSpaceObject)key, result);
			}			
			return result;
		}
	};	

	private List<IObjectHierarchyChangedListener> fChangeListeners = new ArrayList<IObjectHierarchyChangedListener>(1);
	
	public void addObjectHierarchyChangedListener(IObjectHierarchyChangedListener listener) {
		// Duplicate registrations are ignored.
		if (!fChangeListeners.contains(listener)) {
			fChangeListeners.add(listener);
		}
	}

	public void removeTypeHierarchyChangedListener(IObjectHierarchyChangedListener listener) {
		if (fChangeListeners.contains(listener)) {
			fChangeListeners.remove(listener);
		}
	}
	
	public IOSpaceObject getInputFocusObject() {		
		return fFocusObject;
	}

	public IOSpace getInputOSpace() {		
		return fInputOSpace;
	}

	public void freeHierarchy() {
		fCachedSubobjects.clear();
	}
	
	/**
	 * Returns the object's inherited parent
	 */
	public IOSpaceObject getPrototypeObject(IOSpaceObject object) {
		return object.getInheritedParent();
	}

	/**
	 * Returns a list of all the object's inherited parents
	 * 
	 * @param object The object for which its prototype objects shall be computed
	 */
	public List<IOSpaceObject> getAllPrototypeObjects(IOSpaceObject object) {
		// Ordered nearest parent first; empty when the object has no inherited parent.
		List<IOSpaceObject> result = new ArrayList<IOSpaceObject>();
		do {
			object = object.getInheritedParent();
			if (object != null) {
				result.add(object);
			} else {
				break;
			}
		} while(true);
		return result;
	}

	/**
	 * The object's extenders, or <code>null</code> if the object is not part of the hierarchy.
	 * 
	 * @param object If <code>null</code> then the top level objects are returned. 
	 */
	public List<IOSpaceObject> getSubobjects(IOSpaceObject object) {
		List<IOSpaceObject> result = null;
		// containsKey is checked first because get would insert an empty set and make the object
		// look known. A copy is returned, so callers can change it freely.
		if (fCachedSubobjects.containsKey(object)) {
			result = new ArrayList<IOSpaceObject>(fCachedSubobjects.get(object));
		}
		return result;
	}

	
	@SuppressWarnings("null")
	private void addObjectToHierarchy(IOSpaceObject object, IProgressMonitor monitor) {

		IOSpaceObject subobject = object;

		// Two work units: one for the prototype chain, one for expanding the subobjects.
		monitor.beginTask("Create Hierarchy", 2); //$NON-NLS-1$

		do {				
			// register each object of the prototype chain under its inherited parent,
			// so the subobjects can be looked up top down
			IOSpaceObject prototype = subobject.getInheritedParent();
			// The add runs before the null check, so the topmost object is recorded under the null
			// key, where getSubobjects(null) finds it.
			fCachedSubobjects.get(prototype).add(subobject);
			if (prototype == null) {
				break;//### LOOP EXIT
			}
			subobject = prototype;
		} while (true);
		monitor.worked(1);
		
		expandSubobjects(object);
		monitor.worked(1);
	}

	private void expandSubobjects(IOSpaceObject object) {
		// Orphans are keyed by parent ID and are expanded together with ordinary children.
		Map<ObjectID, List<IOSpaceObject>> allOrphans = object.getOScriptServer().getOrphans();
		expandSubobjectsWithOrphans(object, allOrphans);
	}

	private void expandSubobjectsWithOrphans(IOSpaceObject object, Map<ObjectID, List<IOSpaceObject>> allOrphans) {
		// Never null because of the auto-creating map. Every expanded object gets an entry, even a
		// leaf, so getSubobjects returns an empty list for it.
		Set<IOSpaceObject> cachedSubobjects = fCachedSubobjects.get(object);
		assert(null != cachedSubobjects);
		
		List<IOSpaceObject> myChildren = object.getChildObjects();
		List<IOSpaceObject> myOrphans  = allOrphans.get(object.getID());
		
		List<IOSpaceObject> childrenObjectsAndOrphans;
		if (myOrphans != null) {
			childrenObjectsAndOrphans = new ArrayList<IOSpaceObject>(myChildren.size() + myOrphans.size());
			childrenObjectsAndOrphans.addAll(myOrphans);
		} else {
			childrenObjectsAndOrphans = new ArrayList<IOSpaceObject>(myChildren.size());
		}
		childrenObjectsAndOrphans.addAll(myChildren);

		// Recursion depth equals the depth of the subobject tree.
		for (IOSpaceObject subobject: childrenObjectsAndOrphans) {
			cachedSubobjects.add(subobject);
			// recursive call
			expandSubobjectsWithOrphans(subobject, allOrphans);
		}
	}

	private void fireNewInputChange() {
		for (IObjectHierarchyChangedListener listener: fChangeListeners) {
			listener.objectHierarchyInputChanged();
		}
	}
	
	public void doHierarchyRefresh(IOScriptElement hierarchyInput, IProgressMonitor monitor) {

		// Reset cached data
		freeHierarchy();

		// Both are cleared first, so null input or an unexpected input type ends with no focus and
		// no OSpace.
		fFocusObject = null;
		fInputOSpace = null;

		try {
			if (hierarchyInput != null) {
				if (hierarchyInput instanceof IOSpaceObject) {
					fFocusObject = (IOSpaceObject)hierarchyInput;
					addObjectToHierarchy(fFocusObject, monitor);
				} else if (hierarchyInput instanceof IOSpace) {
					fInputOSpace = (IOSpace)hierarchyInput;
					List<IOSpaceObject> rootObjects = fInputOSpace.getOrphans();
					// The root object is added as one more top-level entry. Each top-level entry
					// gets one unit of progress.
					rootObjects.add(fInputOSpace.getRootObject());
					monitor.beginTask("Create Hierarchy for OSpace", rootObjects.size());
					for (IOSpaceObject child : rootObjects) {
						addObjectToHierarchy(child, new SubProgressMonitor(monitor, 1));
					}
				}
			}
			// Not reached if building throws, so listeners are only told about completed rebuilds.
			fireNewInputChange();
		} finally {
			monitor.done();
		}
	}

	public void ensureRefreshedTypeHierarchy(final IOScriptElement inputElement, IRunnableContext context) throws InvocationTargetException, InterruptedException {
		
		if (inputElement == null) {
			freeHierarchy();
			fFocusObject = null;
			fInputOSpace = null;
			fireNewInputChange();
			return;
		}
		// has a new input element been set, that is a different element or a new OSpace?		
		boolean hierachyCreationNeeded = !inputElement.equals(fFocusObject) && !inputElement.equals(fInputOSpace);
		
		if (hierachyCreationNeeded || fHierarchyRefreshNeeded) {
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(IProgressMonitor pm) throws InvocationTargetException, InterruptedException {
					doHierarchyRefresh(inputElement,pm);
				}
			};
			fHierarchyRefreshNeeded = true;
			// Runs forked and cancelable; the caller receives any InvocationTargetException or
			// InterruptedException.
			context.run(true, true, op);
			fHierarchyRefreshNeeded = false;
		}
	}
}
