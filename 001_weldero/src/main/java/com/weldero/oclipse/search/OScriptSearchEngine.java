package com.weldero.oclipse.search;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOScriptPackage;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectIDStyleName;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.PackageName;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OScriptPackage;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oscript.ObjectID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.search.ui.text.Match;

/**
 * The OScript search engine maintains an index for quick access to model elements and
 * provides search function for OScript artifacts.  The index maps OSpaceObjects
 * based on display name or fully qualified name (with package).  The correct map to
 * search depends on the search pattern but both must share the same comparison for
 * the map to work.  Currently case-insensitive compare is configured: we use the 
 * lower-case version of the key and the map.
 * 
 *
 */
public class OScriptSearchEngine implements IOScriptElementListener {

	private static OScriptSearchEngine searchEngine;
	
	/**
	 * Keys are ordered by getKey(), then by server name with a null server first, so the same
	 * lower-case name on two servers takes two map slots.
	 */
	private Comparator<IndexKey> keyComparator = Comparator.comparing(IndexKey::getKey).thenComparing(
			aKey -> aKey.getServer() == null ? null : aKey.getServer().getName(), Comparator.nullsFirst(Comparator.naturalOrder()));
	
	/**
	 * These maps maintain the index for lookup (used primarily, but not exclusively by search operations).  
	 * Names are stored as lower case for case-insensitive searches.
	 */
	private SortedMap<IndexKey, IndexEntry> ospaceObjects = new TreeMap<IndexKey, IndexEntry>(keyComparator);
	/**
	 * Keyed by the lower-cased qualified name. Values are the same IndexEntry objects held in
	 * ospaceObjects.
	 */
	private SortedMap<IndexKey, IndexEntry> ospaceObjectsFullName = new TreeMap<IndexKey, IndexEntry>(keyComparator);
	private SortedMap<IndexKey, IOScriptPackage> packages = new TreeMap<IndexKey, IOScriptPackage>(keyComparator);
	
	private OScriptSearchEngine() {
		OScriptModelManager.getOScriptModel().addOScriptElementListener(this);
	}
	
	/**
	 * The first call creates the engine, and the constructor subscribes it to model change events.
	 */
	public static OScriptSearchEngine getInstance() {
		if (searchEngine == null) {
			searchEngine = new OScriptSearchEngine();
		}
		
		return searchEngine;
	}
	
	/*
	 * Returns the values of the specified map whose keys start with the given pattern.
	 * 
	 * @param aMap
	 * @param aPrefix
	 * @return
	 */
	private synchronized <T> Collection<T> find(SortedMap<IndexKey, T> aMap, String aPrefix) {
		// This is a prefix match, not a regex. With keys "abc", "abd" and "b", the prefix "ab"
		// gives the tail map from "ab", stops at "b", and returns abc and abd. An empty prefix
		// matches every key.
		aPrefix = aPrefix.toLowerCase();
		// A null server sorts before every server, so the tail map starts at the first match.
		IndexKey start = new IndexKey(aPrefix, null);
		SortedMap<IndexKey, T> subMap = aMap.tailMap(start);
		IndexKey last = null;
		for (IndexKey key : subMap.keySet()) {
			if (!key.getKey().startsWith(aPrefix)) {
				last = key;
				break;
			}
		}
		
		// If every key in the tail matches, the whole tail map is returned.
		if (last != null) {
			subMap = aMap.subMap(start, last);
		}
		// This is a copy taken under this method's lock, so later index changes do not show
		// through it.
		return new ArrayList<T>(subMap.values());
	}
	
	/**
	 * Searches the set of OSpaceObject names for the specified pattern.
	 * 
	 * @param aPrefix
	 * @return
	 */
	public Collection<IndexEntry> findOSpaceObjects(String aPrefix) {
		return find(ospaceObjects, aPrefix);
	}
	
	/**
	 * Searches the set of fully qualified names (e.g., config object names with 
	 * all parents) for the specified pattern.
	 * 
	 * @param aPrefix
	 * @return
	 */
	public Collection<IndexEntry> findOspaceObjectsForParent(String aPrefix) {
		return find(ospaceObjectsFullName, aPrefix);
	}
	
	/**
	 * Searches for the pattern in the list of known packages.
	 * 
	 * @param aPrefix
	 * @return
	 */
	public Collection<IOScriptPackage> findPackage(String aPrefix) {
		return find(packages, aPrefix);
	}
	
	/**
	 * Conduct a search depending on the type of pattern from the specified scope.
	 * 
	 * @param aPattern
	 * @param aScope
	 * @param aRequestor
	 * @param monitor
	 */
	public synchronized void search(
			OScriptSearchPattern aPattern,
			OScriptSearchScope aScope, 
			OScriptSearchRequestor aRequestor, 
			IProgressMonitor monitor) {
		

		OScriptSearchVisitor visitor = null;
		int pattType = aPattern.getType();
		aRequestor.beginReporting();
		
		if (pattType == OScriptSearchPattern.OSPACE_OBJECT) {
			visitor = new OSpaceObjectSearchVisitor(aPattern, aRequestor, monitor);
		}
		else if (pattType == OScriptSearchPattern.SCRIPT) {
			visitor = new ScriptSearchVisitor(aPattern, aRequestor, monitor);
		}
		else if (pattType == OScriptSearchPattern.FEATURE_NAME ||
				 pattType == OScriptSearchPattern.FEATURE_VALUE) {
			visitor = new FeatureSearchVisitor(aPattern, aRequestor, monitor);
		}
		
		// Other pattern types create no visitor. The requestor still receives begin and end with
		// no matches.
		if (visitor != null) {
			List<IOScriptElement> targets = aScope.getTargets();
			monitor.beginTask(String.format("Searching for pattern '%s'...", aPattern.getSearchString()), targets.size());
			try {
				for (IOScriptElement target : targets) {
					monitor.subTask("Searching in " + target.getDisplayPath(false));
					traverse(target, visitor, monitor);
					monitor.worked(1);
					
					// Cancellation is checked after each target, so the current target is always
					// searched in full.
					if (monitor.isCanceled()) {
						break;
					}
				}
			} catch (ModelInformationUnavailableExeption exc) {
				// Stop searching when model information is unavailable.
			}
			
			monitor.done();
		}
		aRequestor.endReporting();		
	}
	
	/*
	 * Visit all the elements contained within the specified starting target object.
	 * 
	 * @param target
	 * @param visitor
	 * @param monitor
	 */
	private void traverse(IOScriptElement target, OScriptSearchVisitor visitor, IProgressMonitor monitor) {
		// A false return skips the element's whole subtree. All visitors here always return true.
		boolean visit = visitor.visit(target);
		if (visit) {
			if (target instanceof IOSpaceObject) {
				IOSpaceObject obj = (IOSpaceObject) target;
				// UNDEFINED means features are not visited at all, as in object-name search.
				if (!visitor.getValueType().equals(ValueType.UNDEFINED)) {
					IOSpaceObject.FeatureFilter filter = new IOSpaceObject.FeatureFilter(false, visitor.getValueType());
					for (IFeature feat : obj.getFeatures(filter)) {
						if (!visitor.visit(feat)) {
							break;
						}
					}
				}
				// OSpace objects descend through getChildObjects; all other elements use
				// getChildren.
				for (IOSpaceObject child : obj.getChildObjects()) {
					traverse(child, visitor, monitor);
				}
			}
			else {
				for (IOScriptElement child : target.getChildren()) {
					traverse(child, visitor, monitor);
				}				
			}
		}
	}
	
	/**
	 * Adds all the packages of the OSpace to the package index for quick dialog search lookup.
	 * 
	 * @param aSpace
	 */
	public synchronized void addPackageNames(IOSpace aSpace) {
		if (aSpace != null) {
			Map<PackageName, OScriptPackage> pkgMap = ((OSpace) aSpace).getPackageMap();
			PackageName pkgName;
			for (Iterator<PackageName> pit = pkgMap.keySet().iterator(); pit.hasNext();) {
				pkgName = pit.next();
				IndexKey indKey =
					new IndexKey(pkgName.toString().toLowerCase(), aSpace.getOScriptServer());
				packages.put(indKey, pkgMap.get(pkgName));
			}			
		}
	}
	
	public synchronized void addIndexEntry(IOScriptServer aServer, String aName, ObjectID aObjectID) {
		// Only the key is lower-cased. "MyObj" is stored under "myobj", and getObjectName() still
		// returns "MyObj".
		String lowerName = aName.toLowerCase();
		// Add the index entry mapping the object name with server to the index entry which stores the object name along 
		// with the set of actual ObjectIDs.
		IndexKey key = new IndexKey(lowerName, aServer);
		IndexEntry entry = ospaceObjects.get(key);
		if (entry == null) {
			entry = new IndexEntry(aServer, aName);
			ospaceObjects.put(key, entry);
		}
		entry.addObjectID(aObjectID);
		
		// Add to the fully qualified name search map.  Obtain an instance of the object so we can look up
		// its qualified name.
		OScriptElementFactory factory = OScriptElementFactory.getInstance();
		IOSpaceObject obj = null; 
		try {
			obj = factory.getOSpaceObject((OScriptServer) aServer, aObjectID);
		} catch (CoreException exc) {
			OclipsePlugin.logError("Unable to get object reference for object ID " + aObjectID, exc);
		}
		if (obj != null) {
			ObjectName objName = obj.getFullyQualifiedName();
			String name;
			// Objects named only by ID are indexed under their short name.
			if (objName instanceof ObjectIDStyleName) {
				name = obj.getName();
			} else {
				name = objName.toString();
			}
			IndexKey fullKey = new IndexKey(name.toLowerCase(), aServer);
			ospaceObjectsFullName.put(fullKey, entry);
		}
	}
	
	/**
	 * This method listens for lifecycle activities of our model elements.  If the getElement() for the 
	 * event points to an OSpaceObject or OScriptPackage, the search indexes are updated accordingly; an added
	 * OSpace is indexed as a whole.
	 */
	public synchronized void oscriptElementChanged(OScriptElementChangeEvent aEvent) {
		int type = aEvent.getType();
		IOScriptElement elem = aEvent.getElement();
		
		// CHILD_ADDED adds and CHILD_REMOVED removes an element, ELEMENT_CHANGED re-indexes a renamed
		// object. PROJECT_UNLOADED removes every entry for a server.
		if (type == OScriptElementChangeEvent.CHILD_ADDED || 
				type == OScriptElementChangeEvent.CHILD_REMOVED) {
			
			if (elem instanceof IOSpaceObject) {
				IOSpaceObject obj = (IOSpaceObject) elem;
				if (type == OScriptElementChangeEvent.CHILD_ADDED) {
					addIndexEntry(obj.getOScriptServer(), obj.getName(), obj.getID());
				}
				else {
					// Remove
					IndexKey objKey =
						new IndexKey(obj.getName().toLowerCase(), elem.getOScriptServer());
					IndexEntry entry = ospaceObjects.get(objKey);				
					// Only the ID is removed. The entry stays under its name even when its ID set
					// becomes empty.
					entry.removeObjectID(obj.getID());
					
					// The same key as addIndexEntry built: ID-style names are indexed under the short name.
					ObjectName objName = obj.getFullyQualifiedName();
					IndexKey fullKey =
						new IndexKey((objName instanceof ObjectIDStyleName ? obj.getName() : objName.toString()).toLowerCase(), elem.getOScriptServer());
					ospaceObjectsFullName.remove(fullKey);				
				}
			}
			else if (elem instanceof IOScriptPackage) {
				IOScriptPackage pkg = (IOScriptPackage) elem;
				IndexKey key =
					new IndexKey(pkg.getFullPackageName().toString().toLowerCase(), pkg.getOScriptServer());
				if (type == OScriptElementChangeEvent.CHILD_ADDED) {
					packages.put(key, pkg);
				}
				else {
					packages.remove(key);
				}
			}
			if (elem instanceof IOSpace && type == OScriptElementChangeEvent.CHILD_ADDED) {
				// An ospace that a build reloads or that is opened is indexed as at model load.
				OScriptServer server = (OScriptServer) elem.getOScriptServer();
				try {
					new OScriptIndexerJob(server).indexOSpace(server.getVM(), server, (OSpace) elem);
					addPackageNames((IOSpace) elem);
				} catch (CoreException exc) {
					OclipsePlugin.logError("Unable to index " + elem.getName(), exc);
				}
			}
		}
		else if (type == OScriptElementChangeEvent.ELEMENT_CHANGED && elem instanceof IOSpaceObject) {
			// A renamed object (RenameHandler sends ELEMENT_CHANGED) moves its ID from the entry of its old name to its current name.
			ObjectID id = ((IOSpaceObject) elem).getID();
			for (IndexEntry entry : ospaceObjects.values())
				if (elem.getOScriptServer().equals(entry.getServer()))
					entry.removeObjectID(id);
			addIndexEntry(elem.getOScriptServer(), elem.getName(), id);
		}
		else if (type == OScriptElementChangeEvent.PROJECT_UNLOADED) {
			// A server was removed...remove all entries for that server.
			for (Iterator<IndexKey> iter = ospaceObjects.keySet().iterator(); iter.hasNext();) {
				IndexKey key = iter.next();
				// Entries are matched by the server stored in the key when it was first inserted.
				if (elem.equals(key.getServer())) {
					iter.remove();
				}
			}
			for (Iterator<IndexKey> iter = ospaceObjectsFullName.keySet().iterator(); iter.hasNext();) {
				IndexKey key = iter.next();
				if (elem.equals(key.getServer())) {
					iter.remove();
				}
			}
			for (Iterator<IndexKey> iter = packages.keySet().iterator(); iter.hasNext();) {
				IndexKey key = iter.next();
				if (elem.equals(key.getServer())) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * A specialized search visitor that visits elements of the object model.
	 * 
	 *
	 */
	abstract class OScriptSearchVisitor {
		// Search pattern.
		protected OScriptSearchPattern pattern;
		
		// Handles search results.
		protected OScriptSearchRequestor requestor;
		
		protected IProgressMonitor monitor;
		
		OScriptSearchVisitor(
				OScriptSearchPattern aPattern, 
				OScriptSearchRequestor aRequestor,
				IProgressMonitor aMonitor) {
			pattern = aPattern;
			requestor = aRequestor;
			monitor = aMonitor;
		}
		
		protected abstract boolean visit(IOScriptElement elem);
		
		protected abstract ValueType getValueType();
		
		/**
		 * Every regex match is reported as offset and length within aSource. Pattern "ab" in
		 * "xabab" yields (1,2) and (3,2).
		 */
		protected void findMatches(IOScriptElement elem, String aSource, OScriptSearchPattern pattern, OScriptSearchRequestor requestor) {
			int start = 0;
			int end = 0;
			Pattern p = pattern.getRegExPattern();
			Matcher m = p.matcher(aSource);
			while (m.find()) {
				start = m.start();
				end = m.end();
				requestor.acceptSearchMatch(new Match(elem, start, end - start));
			}
		}
	}
	
	/**
	 * Visits OSpaceObject elements for pattern match on the object itself (not features).
	 *
	 */
	class OSpaceObjectSearchVisitor extends OScriptSearchVisitor {
		OSpaceObjectSearchVisitor(OScriptSearchPattern aPatterns, OScriptSearchRequestor aRequestor, IProgressMonitor aMonitor) {
			super(aPatterns, aRequestor, aMonitor);
		}
		
		protected boolean visit(IOScriptElement elem) {
			boolean visit = true;
			if (elem instanceof IOSpaceObject) {
				findMatches(elem, elem.getName(), pattern, requestor);
			}
			return visit;
		}
		
		protected ValueType getValueType() {
			return ValueType.UNDEFINED;
		}
	}
	
	/**
	 * Filters script features and performs a search on the value.
	 *
	 */
	class ScriptSearchVisitor extends OScriptSearchVisitor {
		ScriptSearchVisitor(OScriptSearchPattern aPattern, OScriptSearchRequestor aRequestor, IProgressMonitor aMonitor) {
			super(aPattern, aRequestor, aMonitor);
		}
		
		protected boolean visit(IOScriptElement elem) {
			boolean visit = true;
			if (elem instanceof IScriptFeature) {
				findMatches(elem, ((IScriptFeature) elem).getValue(), pattern, requestor);
			}
			return visit;
		}
		
		protected ValueType getValueType() {
			// Only script features are passed to visit.
			return ValueType.SCRIPT;
		}
	}
	
	/**
	 * Allows you to specify whether to search the feature value or feature name.
	 *
	 */
	class FeatureSearchVisitor extends OScriptSearchVisitor {
		private boolean fSearchFeatureValue = false;
		
		FeatureSearchVisitor(OScriptSearchPattern aPattern, OScriptSearchRequestor aRequestor, IProgressMonitor aMonitor) {
			super(aPattern, aRequestor, aMonitor);
			// FEATURE_VALUE searches feature values. FEATURE_NAME searches feature names.
			fSearchFeatureValue = aPattern.getType() == OScriptSearchPattern.FEATURE_VALUE;
		}
		
		protected boolean visit(IOScriptElement elem) {
			boolean visit = true;
			if (elem instanceof IFeature) {
				if (!fSearchFeatureValue) {
					findMatches(elem, elem.getName(), pattern, requestor);
				}
				else {
					// Script features are not searched by value here.
					if (!(elem instanceof IScriptFeature)) {
						findMatches(elem, ((IFeature) elem).getValue(), pattern, requestor);
					}
				}
			}
			return visit;
		}
		
		protected ValueType getValueType() {
			// ANY means every feature of each object is visited.
			return ValueType.ANY;
		}
	}
}
