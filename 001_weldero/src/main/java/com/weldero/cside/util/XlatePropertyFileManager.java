/*
 * Keeps one shared catalogue of xlate property files from two sources: the workspace OSpace
 * folders, and the files the running OScript VM reports as open. The "oscript.pref.xlate.source"
 * preference picks which sources count. Both sources are merged into allPropertyFiles, and every
 * entry is also indexed by its exact value, so case-sensitive exact searches need no scan.
 * projectsLoaded, vmStarted and preference changes rebuild the catalogue, and resourceChanged
 * reloads edited local files before rebuilding. The list accessors and the search first pass
 * okToXlate, which yields empty results until the chosen sources are ready.
 */
package com.weldero.cside.util;

import com.weldero.cside.diag.OscriptWorkspace;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.ISourceFolder;
import com.weldero.oclipse.model.oscript.impl.OScriptProject;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * Listens for workspace resource changes, VM registry events and preference changes; the
 * preference listener is attached in getInstance and the resource listener in
 * getLocalXlateProperties.
 */
public class XlatePropertyFileManager implements IResourceChangeListener, VMRegistry.VMRegistrationListener , IEclipsePreferences.IPreferenceChangeListener {

    /**
     * One search hit: the owning properties object, the key split into upper-cased group and key,
     * and the property value. Removal from the index matches on the object identity, group and
     * key, not on the value.
     */
    public static class XlateSearchResult {
        public XlateProperties fProperties;
        public String fPropertyGroup;
        public String fPropertyKey;
        public String fPropertyValue;
        public XlateSearchResult(XlateProperties p , String g , String k , String v) {
            fProperties = p;
            fPropertyGroup = g;
            fPropertyKey = k;
            fPropertyValue = v;
        }
    }

    /**
     * IFiles of the local property files, rebuilt by populateLocalXlatePropertyIFiles whenever the
     * local list is read or changes.
     */
    private Set<IFile> localPropertyIFiles = new HashSet<IFile>();
    private List<XlateProperties> localPropertyFiles = null;
    /**
     * Null until the VM is first queried, and reset to null by vmRemoved so the next VM is read
     * afresh.
     */
    private List<XlateProperties> remotePropertyFiles = null;
    private List<XlateProperties> allPropertyFiles = null;
    /**
     * Maps an exact, case-sensitive property value to every hit with that value;
     * populateXlateProperties rebuilds it and resourceChanged patches it per file.
     */
    private Map<String , List<XlateSearchResult>> exactMatchSearchHits = null;
    /**
     * Set while resourceChanged runs when any local file is dropped or added; it decides whether
     * the merged list is rebuilt.
     */
    private boolean localPropertyFilesChanged = false;
    private static XlatePropertyFileManager INSTANCE = null;
    private IOScriptVM vm;
    private boolean workspaceLoaded = false;
    private boolean serverRunning = false;
    /**
     * Makes the missing-VM warning in okToXlate appear once; vmRemoved clears it so the next
     * outage warns again.
     */
    private boolean serverNotRunningWarningIssued = false;
    /**
     * Cached copy of the source preference, refreshed in getInstance and preferenceChange.
     */
    private boolean includeWorkspace = false;
    private boolean includeServer = false;

    private XlatePropertyFileManager(){
        /*
         * prevent creation from outside
         */
    }

    /**
     * Creates the instance on first call, subscribes it to the "com.weldero.cside" instance-scope
     * preference node and caches both source flags before returning it.
     */
    public static XlatePropertyFileManager getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new XlatePropertyFileManager();
            IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.weldero.cside");
            prefs.addPreferenceChangeListener(INSTANCE);
            INSTANCE.includeWorkspace = INSTANCE.includeWorkspace();
            INSTANCE.includeServer = INSTANCE.includeServer();
        }
        return INSTANCE;
    }

    /**
     * Linear scan of the merged list comparing names exactly and case-sensitively; returns the
     * first match, or null when none matches. Unlike the list accessors it does not consult
     * okToXlate.
     */
    public synchronized XlateProperties getPropertyByName(String name) {
        List<XlateProperties> synchedList = Collections.synchronizedList(allPropertyFiles);
        synchronized(synchedList) {
            for( Iterator iterator = synchedList.iterator(); iterator.hasNext(); ) {
                XlateProperties thisProp = (XlateProperties) iterator.next();
                if(thisProp.getName().equals(name)) {
                    return thisProp;
                }
            }
        }
        return null;
    }

    /**
     * Builds a CamelCase key from free text. For example, "12 save-AS file" loses its leading "12
     * ", splits into save, AS and file, and becomes "SaveAsFile".
     */
    public String suggestNewXlateKey(String targetString){
        StringBuilder sb = new StringBuilder();
        //strip everything up to the first letter or underscore
        targetString = targetString.replaceFirst("^[^a-zA-Z_]*", "");

        //split on anything which isn't A-Z a-z 0-9 or _
        String [] words = targetString.split("[^a-zA-Z0-9_]");

        for(String word: words){
            // Adjacent separators yield empty words in the split, which are skipped here.
            if(word.length() > 0){
                sb.append(word.substring(0, 1).toUpperCase());
                sb.append(word.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }


    /**
     * Returns every entry whose value contains the search string, or equals it when exactMatch is
     * set, across the merged list.
     */
    public synchronized List<XlateSearchResult> searchXlateProperties(String searchString , boolean exactMatch , boolean caseSensitive) {

        if( ! okToXlate() ) { return new ArrayList<XlateSearchResult>(); }

        // Only the exact, case-sensitive combination can use the value index; every other
        // combination scans all entries.
        if(exactMatch && caseSensitive) {
            return fetchExactMatchSearchHits(searchString);
        }

        List<XlateSearchResult> toReturn = new ArrayList<XlateSearchResult>();
        // The search string is lowered once here, and each value is lowered below, so both sides
        // compare in lower case.
        if(! caseSensitive) { searchString = searchString.toLowerCase(); }
        List<XlateProperties> synchedList = Collections.synchronizedList(allPropertyFiles);
        synchronized(synchedList) {
            for( XlateProperties props : synchedList ) {
                Set<Object> synchedSet = Collections.synchronizedSet(props.keySet());
                synchronized(synchedSet) {
                    for (Object o : synchedSet) {
                        String propKey = (String) o;
                        String propValue = props.getProperty(propKey);
                        // For exact matches, equal length plus containment means the whole value
                        // equals the search string: "save" is found at index 0 of "SAVE" lowered,
                        // and both have length 4.
                        if(!exactMatch || propValue.length() == searchString.length()) {
                            if(! caseSensitive) { propValue = propValue.toLowerCase(); }
                            if(propValue.indexOf(searchString) > -1) {
                                String [] split = splitKey(propKey);
                                // The hit carries the value re-read in its original case, not the
                                // lowered copy used for matching.
                                toReturn.add(new XlateSearchResult(props , split[0] , split[1] , props.getProperty(propKey)));
                            }
                        }
                    }
                }
            }
        }
        return toReturn;
    }

    private List<XlateSearchResult> fetchExactMatchSearchHits(String searchString){
        // When the term has no hits, a fresh empty list is returned but not stored, so a caller
        // that adds to it must put it back, as addExactMatchSearchHit does.
        List<XlateSearchResult> toReturn = exactMatchSearchHits.get(searchString);
        if(toReturn == null){ toReturn = new ArrayList<XlateSearchResult>(); }
        return toReturn;
    }

    protected void addExactMatchSearchHit(String searchTerm, XlateSearchResult match) {
        List<XlateSearchResult> matches = fetchExactMatchSearchHits(searchTerm);
        matches.add(match);
        exactMatchSearchHits.put(searchTerm, matches);
    }

    /**
     * Takes the term's entry out and puts back a filtered list only when it held more than one
     * hit; an entry with a single hit stays removed.
     */
    protected void removeExactMatchSearchHit(String searchTerm, XlateSearchResult match) {
        List<XlateSearchResult> matches = exactMatchSearchHits.remove(searchTerm);
        if(matches != null && matches.size() > 1) {
            List<XlateSearchResult> newMatches = new ArrayList<XlateSearchResult>();
            for(XlateSearchResult thisOldMatch : matches) {
                if(thisOldMatch.fProperties != match.fProperties || ! thisOldMatch.fPropertyGroup.equals(match.fPropertyGroup) || ! thisOldMatch.fPropertyKey.equals(match.fPropertyKey)) {
                    newMatches.add(thisOldMatch);
                }
            }
            exactMatchSearchHits.put(searchTerm, newMatches);
        }
    }

    /**
     * Each hit is looked up under the file's current value, so it only finds entries that were
     * indexed under that same value.
     */
    private void removeAllExactMatchSearchHits(XlateProperties toRemove) {
        Set<Object> synchedSet = Collections.synchronizedSet(toRemove.keySet());
        synchronized(synchedSet) {
            for(Object keyObject : synchedSet) {
                String value = toRemove.getProperty((String) keyObject);
                String [] key = splitKey((String) keyObject);
                removeExactMatchSearchHit(value, new XlateSearchResult(toRemove , key[0] , key[1] , value));
            }
        }
    }

    private void addAllExactMatchSearchHits(XlateProperties toAdd) {
        Set<Object> synchedSet = Collections.synchronizedSet(toAdd.keySet());
        synchronized(synchedSet) {
            for(Object keyObject : synchedSet) {
                String value = toAdd.getProperty((String) keyObject);
                String [] key = splitKey((String) keyObject);
                addExactMatchSearchHit(value, new XlateSearchResult(toAdd , key[0] , key[1] , value));
            }
        }
    }

    /**
     * Splits at the first dot and upper-cases the group: "menu.file.open" gives {"MENU",
     * "file.open"}, and a key without a dot gives {"", key}.
     */
    public String [] splitKey(String key) {
        int dotIndex = key.indexOf('.');
        String xlateGroup = "";
        String xlateKey = key;
        if(dotIndex > -1) {
            xlateGroup = key.substring(0 , dotIndex);
            xlateKey = key.substring(dotIndex + 1);
        }
        return new String [] { xlateGroup.toUpperCase() , xlateKey };
    }

    private void addAllExactMatchSearchHits(List<XlateProperties> toAdd) {
        List<XlateProperties> synchedList = Collections.synchronizedList(toAdd);
        synchronized(synchedList) {
            for(XlateProperties prop : synchedList) {
                addAllExactMatchSearchHits(prop);
            }
        }
    }

    /**
     * populate allPropertyFiles with a list of both local and server xlate properties depending on preferences which were set
     */
    private synchronized void populateXlateProperties(){
    	// The list and the index are replaced outright, so hits from an earlier source choice
    	// vanish.
    	allPropertyFiles = new ArrayList<XlateProperties>();
    	exactMatchSearchHits = new HashMap<String , List<XlateSearchResult>>();
    	
    	if(includeWorkspace) {
	        allPropertyFiles.addAll(getLocalXlateProperties());
	        // At this point the list holds only local files, so indexing it covers exactly them;
	        // remote files are indexed on their own below.
	        addAllExactMatchSearchHits(allPropertyFiles);
    	}
    	
    	if(includeServer) {
	        getLoadedXlateProperties(); //populate remotePropertyFiles if it wasn't already done	
	        // Still null when no VM is set.
	        if(remotePropertyFiles != null) {
		        allPropertyFiles.addAll(remotePropertyFiles);
		        addAllExactMatchSearchHits(remotePropertyFiles);
	        }	
    	}
        
    }

    /**
     * @return all local and remote xlate files which are loaded both on the filesystem and in the currently running server
     */
    public List <XlateProperties> getXlateProperties() {
        // Returns the live merged list, not a copy.
        if( ! okToXlate() ){ return new ArrayList<XlateProperties>(); }
        return allPropertyFiles;
    }

    /**
     * @return all xlate files loaded in the server
     */
    public List <XlateProperties> getLoadedXlateProperties() {

        if( ! okToXlate() ){ return new ArrayList<XlateProperties>(); }

        // Loads the server files once per VM. Later calls return the same list until vmRemoved
        // clears remotePropertyFiles.
        if(vm != null && remotePropertyFiles == null){
            // Assigned before the remote call, so after a RemoteException the partial list is kept
            // and the VM is not queried again until vmRemoved.
            remotePropertyFiles = new ArrayList<XlateProperties>();

            try {
                String [] propFilePaths = vm.listOpenProperties();
                for(String path : propFilePaths) {
                    File file = new File(path);
                    // Paths the VM reports that do not exist on the local filesystem are skipped
                    // with a warning.
                    if(file.exists()) {
                        XlateProperties props = new XlateProperties(file, false);
                        remotePropertyFiles.add(props);
                    } else {
                        OclipsePlugin.logWarning(OScriptEditorMessages.XlateError_pathNotFound + path);
                    }
                }

            } catch (RemoteException e) {
                // Lets the registry check whether the VM is still alive before the failure is
                // logged.
                VMRegistry.getInstance().checkVitality(vm);
                OclipsePlugin.logError(OScriptEditorMessages.XlateError_failed, e);
            }
        }

        return remotePropertyFiles != null ? remotePropertyFiles : new ArrayList<XlateProperties>();
    }

    /**
     * @return all local xlate files in the workspace
     */
    public List <XlateProperties> getLocalXlateProperties(){
        if( ! okToXlate() ){ return new ArrayList<XlateProperties>(); }

        // Built only on the first call; later calls return the same synchronized list, which
        // resourceChanged keeps current.
        if(localPropertyFiles == null){
            localPropertyFiles = Collections.synchronizedList(new ArrayList<XlateProperties>());
            synchronized(localPropertyFiles) {
                for(File thisXlateFile: findLocalXlateFiles()){
                    localPropertyFiles.add(new XlateProperties(thisXlateFile, true));
                }
                // Sorted by XlateProperties' natural ordering; resourceChanged re-sorts after
                // edits.
                Collections.sort(localPropertyFiles);
            }
            // Registered only with this first build, so resourceChanged can rely on
            // localPropertyFiles being non-null.
            ResourcesPlugin.getWorkspace().addResourceChangeListener(this , IResourceChangeEvent.POST_CHANGE);
        }
        populateLocalXlatePropertyIFiles();
        return localPropertyFiles;
    }

    /**
     * @return all local (IFile) xlate files in the workspace
     */
    public Set<IFile> getLocalXlatePropertyIFiles(){
        if( ! okToXlate() ){ return new HashSet<IFile>(); }
        return localPropertyIFiles;
    }

    /**
     * Replaces the IFile set with one entry per current local property file.
     */
    private void populateLocalXlatePropertyIFiles(){
        localPropertyIFiles = Collections.synchronizedSet(new HashSet<IFile>());
        synchronized(localPropertyIFiles) {
            for(XlateProperties thisProperty: localPropertyFiles){
                localPropertyIFiles.add(thisProperty.getIFile());
            }
        }
    }

    /**
     * Works in two passes: the visitor drops local entries for changed or removed files, then a
     * rescan loads any matching file not in the list.
     */
    public synchronized void resourceChanged(IResourceChangeEvent event) {

        if(event == null){ return; }

        // Reset for each event so only this event's changes trigger a rebuild.
        localPropertyFilesChanged = false;
        try {
            event.getDelta().accept(new IResourceDeltaVisitor() {
                public boolean visit(IResourceDelta delta) {
                    int kind = delta.getKind();
                    IResource res = delta.getResource();
                    // Folders and resources without a filesystem location are passed over, and
                    // returning true keeps the visitor descending.
                    if(res.getType() != IResource.FILE || res.getLocation() == null){ return true; }
                    String resFileLocation = res.getLocation().toOSString();
                    // Added files are ignored here; the rescan below picks them up.
                    if(kind == IResourceDelta.CHANGED || kind == IResourceDelta.REMOVED){
                        List<XlateProperties> synchList = Collections.synchronizedList(localPropertyFiles);
                        synchronized(synchList) {
	                        ListIterator<XlateProperties> iter = synchList.listIterator();
	                        while(iter.hasNext()){
	                            XlateProperties prop = iter.next();

	                            // Matches on the OS path string; a changed file is dropped here
	                            // and then read again by the rescan, which is how edits get
	                            // reloaded.
	                            if (prop.getFile().toString().equals(resFileLocation)) {
	                                 localPropertyFilesChanged = true;
	                                 removeAllExactMatchSearchHits(prop);
	                                 iter.remove();
	                                 // At most one entry per path is removed.
	                                 break;
	                             }
	                        }
                        }              
                    }
                    return true;
                }
            });
        } catch (CoreException ex) {
            OclipsePlugin.logAndShowError(ex);
        }
        // Loads any matching workspace file not already listed, covering both new files and those
        // just dropped above.
        for(File thisXlateFile: findLocalXlateFiles()){
            List<XlateProperties> synchList = Collections.synchronizedList(localPropertyFiles);
            synchronized(synchList) {
                 boolean found = false;
                 ListIterator<XlateProperties> iter = synchList.listIterator();
                 while (iter.hasNext()) {
                 XlateProperties prop = iter.next();
                     if (prop.getFile().equals(thisXlateFile)) { found = true; break;}
                 }
                 if(!found){
                      XlateProperties toAdd = new XlateProperties(thisXlateFile, true);
                      localPropertyFilesChanged = true;
                      synchList.add(toAdd);
                      addAllExactMatchSearchHits(toAdd);
                 }
            }
        }
        // Only when something changed: refresh the IFile set, re-sort, and rebuild the merged list
        // and index, which supersedes the per-file index edits above.
        if(localPropertyFilesChanged){
        	populateLocalXlatePropertyIFiles();
        	Collections.sort(localPropertyFiles);
            populateXlateProperties();
        }
    }

    /**
     * Collects files lying directly in each OSpace folder (members is not recursive) whose name,
     * ignoring case, is the OSpace name plus "_" and ends in ".properties"; OSpace "Foo" matches
     * "foo_en.properties". On a CoreException it logs and returns what was gathered so far.
     */
    private List<File> findLocalXlateFiles(){
        List<File> toReturn = new ArrayList<File>();
        try {
            for(IProject thisIProject: OscriptWorkspace.getWorkSpace().getSourceProjects()){
                OScriptProject  thisOScriptProject = new OScriptProject(thisIProject);
                for(ISourceFolder thisISourceFolder: thisOScriptProject.getSourceFolders()){
                    for(IOSpace thisIOSpace: thisISourceFolder.getOSpaces()){
                        IFolder OSpaceFolder = thisIOSpace.getFolder();
                        String OSpaceName = thisIOSpace.getName().toLowerCase();
                        for(IResource thisRes: OSpaceFolder.members()){
                            if(thisRes.getType() != IFile.FILE){ continue; }
                            //filename is the name of the ospace, followed by _ followed by the rest of the file name.
                            if(thisRes.getName().toLowerCase().startsWith(OSpaceName + "_") && thisRes.getName().toLowerCase().endsWith(".properties")) {
                                String xlateFileLocation = thisRes.getLocation().toOSString();
                                toReturn.add(new File(xlateFileLocation));
                            }
                        }
                    }
                }
            }
            return toReturn;
        } catch (CoreException e) {
            OclipsePlugin.logError(OScriptEditorMessages.XlateError_failed, e);
        }
        return toReturn;
    }

    /**
     * Marks the workspace ready, takes the VM of the first server project if any, then builds the
     * local and merged lists. serverRunning is set even without a server project; vm then stays
     * null, so okToXlate still refuses while the server source is chosen.
     */
    public void projectsLoaded() {
    	workspaceLoaded = true;
    	
    	serverRunning = true;
    	IProject [] serverProjects = OscriptWorkspace.getWorkSpace().getServerProjects();
    	if(serverProjects.length != 0){
			 vm = VMRegistry.getInstance().getVM(serverProjects[0]);
    	}
        getLocalXlateProperties();
        populateXlateProperties();
    }

    @Override
    public void vmRegistered(IOScriptVM vm, IProject project) {}

    @Override
    public void vmRemoved(IProject project) {
        // Clears the VM state and cached remote files; the merged list is not rebuilt here.
        vm = null; serverRunning = false; remotePropertyFiles = null; serverNotRunningWarningIssued = false;
	}

	@Override
	public void vmStarted(IOScriptVM vm, IProject project) {
		// Adopts the new VM and rebuilds the merged list; remote files are read only if
		// remotePropertyFiles was cleared beforehand.
		this.vm = vm;
		serverRunning = true;
        populateXlateProperties();
	}

    /**
     * Refuses when the server is a chosen source but no VM is running, warning once, or when the
     * workspace is chosen but projects are not loaded yet, warning on every call.
     */
    public boolean okToXlate() {
        if (includeServer && ( !serverRunning || vm == null)) {
            if( ! serverNotRunningWarningIssued ) {
                serverNotRunningWarningIssued = true;
                OclipsePlugin.logWarning(OScriptEditorMessages.XlateError_noVM);
            }
            return false;
        } else if(includeWorkspace && ! workspaceLoaded) {
            OclipsePlugin.logWarning(OScriptEditorMessages.XlateError_localProjectsNotLoaded);
            return false;
        }
        return true;
    }

    private boolean includeServer () {
        // Only "server" and "both" turn the server source on.
        String xlateSources = OclipsePlugin.getDefault().getPreferenceStore().getString("oscript.pref.xlate.source");
        if(xlateSources != null && (xlateSources.equals("server") || xlateSources.equals("both"))){
            return true;
        }
        return false;
    }

    private boolean includeWorkspace () {
        String xlateSources = OclipsePlugin.getDefault().getPreferenceStore().getString("oscript.pref.xlate.source");
        // A missing or empty preference counts as the workspace, so by default only the workspace
        // is used.
        if(xlateSources == null || xlateSources.equals("") || xlateSources.equals("workspace") || xlateSources.equals("both")){
            return true;
        }
        return false;
    }

	@Override
	public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent e) {
		// Only the xlate source key matters: both flags are recomputed and the merged list and
		// index are rebuilt.
		if(e.getKey().equals("oscript.pref.xlate.source")) {
			includeWorkspace = includeWorkspace();
			includeServer = includeServer();
			populateXlateProperties();
		}
	}

}
