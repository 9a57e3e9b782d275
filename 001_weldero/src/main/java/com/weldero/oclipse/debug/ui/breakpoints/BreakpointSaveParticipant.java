/*
 * Carries script feature line breakpoints across workbench sessions. On a full workspace save, it
 * writes the breakpoint manager's metadata as JSON to a numbered file in the plugin state location
 * and maps that file under the key "save". At startup, readScriptFeatureBreakpoints loads the file
 * into an in-memory list. When a PROJECT_LOADED event arrives, each entry becomes a breakpoint on
 * its resolved file and the list is cleared. Older save files are removed after a save completes,
 * and the current one is removed on rollback.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFile;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFileManager;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Save breakpoints that are set inside Script Features in their non-persisted
 * state. Breakpoints are stored according to the script and line location, and
 * restored once the script features change.
 * 
 */
public class BreakpointSaveParticipant implements ISaveParticipant,
        IOScriptElementListener {

    /**
     * The single instance is created lazily on the first getInstance call.
     */
    private static BreakpointSaveParticipant _instance;
    /**
     * For example, save number 3 gives the OScriptVMBreakpointManager class name followed by
     * "-save-3.json".
     */
    private static final String saveFilePattern = OScriptVMBreakpointManager.class.getName() + "-save-%d.json";
    /**
     * This list is filled by readScriptFeatureBreakpoints and consumed once by
     * oscriptElementChanged; saving never reads it.
     */
    private List<BreakpointMetaData> breakpointData = new ArrayList<BreakpointMetaData>();

	private BreakpointSaveParticipant() {
    	
    }
    
    public static BreakpointSaveParticipant getInstance() {
        
        if(_instance == null) {
            
            _instance = new BreakpointSaveParticipant();
        }
        
        return _instance;
    }

    @Override
    public void doneSaving(ISaveContext context) {
        // Only full saves write a file, so only they replace the file named by the previous save
        // number.
        if (context.getKind() == ISaveContext.FULL_SAVE) {
            int previousSaveNumber = context.getPreviousSaveNumber();
            String oldFileName = String.format(saveFilePattern, previousSaveNumber);
            File f = OclipsePlugin.getDefault().getStateLocation().append(oldFileName).toFile();
            // delete returns false when the file is missing, as on a first save, and that result
            // is ignored.
            f.delete();
        }
    }

    @Override
    public void prepareToSave(ISaveContext context) throws CoreException {
    }

    @Override
    public void rollback(ISaveContext context) {
        // On rollback, only the file written for the failed save number is removed; the previous
        // save's file stays.
        int saveNumber = context.getSaveNumber();
        String saveFileName = String.format(saveFilePattern, saveNumber);
        File f = OclipsePlugin.getDefault().getStateLocation().append(saveFileName).toFile();
        f.delete();
    }

    @Override
    public void saving(ISaveContext context) throws CoreException {
        if (ISaveContext.FULL_SAVE == context.getKind()) {
            OclipsePlugin plugin = OclipsePlugin.getDefault();
            int saveNumber = context.getSaveNumber();
            String saveFileName = String.format(saveFilePattern, saveNumber);
            File f = plugin.getStateLocation().append(saveFileName).toFile();
            storeScriptFeatureBreakpoints(f);
            // Mapping "save" to the file name lets the next session find it through
            // ISavedState.lookup. needSaveNumber asks the workspace to keep this save number so
            // that getPreviousSaveNumber points at this file later.
            context.map(new Path("save"), new Path(saveFileName));
            context.needSaveNumber();
        }
    }

    /**
     * Write out current breakpoint metadata as JSON.
     * 
     * @param f file to which the output should be written
     */
    private void storeScriptFeatureBreakpoints(File f) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(f))) {
            // The local list is read fresh from OScriptVMBreakpointManager and hides the field of
            // the same name.
            List<BreakpointMetaData> breakpointData = OScriptVMBreakpointManager.getBreakpointMetaData();
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(breakpointData);
            writer.append(json);
        } catch (CoreException | IOException e) {
        	OclipsePlugin.logError("Failed to save script feature breakpoints.", e);
        }
    }

    public void readScriptFeatureBreakpoints(ISavedState lastState) {
        try {
            // lookup returns null when no earlier session mapped a file, and the list is then left
            // as it was.
            IPath location = lastState.lookup(new Path("save"));
            if (location == null) {
            	return;
            }
            File f = OclipsePlugin.getDefault().getStateLocation().append(location).toFile();
            ObjectMapper mapper = new ObjectMapper();
            breakpointData = mapper.readValue(f, 
                new TypeReference<List<BreakpointMetaData>>(){});
            // A file holding JSON null makes readValue return null. Replacing it with an empty
            // list keeps the later forEach and clear from failing.
            if (breakpointData == null) {
                breakpointData = new ArrayList<BreakpointMetaData>();
            }
        } catch (IOException e) {
        	OclipsePlugin.logError("Failed to read stored script feature breakpoints.", e);
        	// A missing or malformed file leaves an empty list, so nothing is restored.
        	breakpointData = new ArrayList<BreakpointMetaData>();
        }
    }

    @Override
    public void oscriptElementChanged(OScriptElementChangeEvent event) {
        // Only PROJECT_LOADED restores breakpoints. Other event types are ignored.
        if (event.getType() == OScriptElementChangeEvent.PROJECT_LOADED) {
            IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
            final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
            
            try {
                // Each entry is handled on its own; a failing entry is logged and the loop moves
                // on.
                breakpointData.forEach(data -> {
                	
                	try {
                		URI locationURI = new URI(data.getLocation());
                		// The line number comes from the stored attribute map, where a JSON
                		// integer reads back as an Integer.
                		int lineNumber = (Integer) data.getAttributes().get("lineNumber");
                		IFile[] files = root.findFilesForLocationURI(locationURI);
                		
                		// Search for associated file for the script feature's file location...
                		if (files.length == 1) {
                			IFile file = files[0];
                			
                			// Search for the script feature file if the workspace file doesn't exist
                			if (!file.exists()) {
                				// When the workspace file no longer exists, the script feature
                				// manager is asked for its feature and feature file. If either is
                				// missing, the return ends only this entry's lambda call.
                				IScriptFeature feature = ScriptFeatureFileManager.getInstance().getScriptFeature(file);
                				ScriptFeatureFile scriptFile = feature != null
                					? ScriptFeatureFileManager.getInstance().getScriptFeatureFile(feature) : null;
                				if (scriptFile == null) {
                					return;
                				}
                				file = scriptFile.getAdapter(IFile.class);
                			}
                			
                			// The file is checked again because the adapted script feature file
                			// may not exist either.
                			if (file.exists()) {
    	            	        IBreakpoint breakpoint = 
    	            	        	OclipseBreakpointFactory.createScriptFeatureLineBreakpoint(file, lineNumber);
    	            	        breakpointManager.addBreakpoint(breakpoint);
                			}
                		}
                	} catch (URISyntaxException e) {
                    	OclipsePlugin.logError("Failed to restore breakpoint", e);
                	} catch (CoreException e) {
                		OclipsePlugin.log(e.getStatus());
					}
                	
                });
            } finally {
                // Clearing in finally means the data is applied at most once, even if an unchecked
                // exception stops the loop; later PROJECT_LOADED events find an empty list.
                breakpointData.clear();
            }
        }
    }

}
