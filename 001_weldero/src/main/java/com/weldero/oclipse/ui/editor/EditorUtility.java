/*
 * Opens script files in the workbench's OScript editor in three ways: straight from a workspace
 * file, from a script feature resolved to its backing file, or from a new empty scratch file in a
 * server's scripts folder. The feature and ad hoc routes both end in the file-based openInEditor.
 * So every route uses the same editor id, and each returns null when no workbench page is active.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.cside.util.FileUtils;
import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFile;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFileManager;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IScriptFeature;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;

public class EditorUtility {

    private static final IHLogger log = HLogger.getLogger();

    /**
     * Returns null without opening anything when there is no active page. The cast requires the
     * editor registered under this id to be a ScriptFeatureEditor; any other part type throws
     * ClassCastException here.
     */
    public static ScriptFeatureEditor openInEditor(IFile file, boolean activate) throws CoreException {
            ScriptFeatureEditor editorPart = null;

        IWorkbenchPage p = OclipsePlugin.getActivePage();
        if (p != null) {
            editorPart = (ScriptFeatureEditor) IDE.openEditor(p, file, "com.weldero.oclipse.ui.editor.OScriptEditor", activate);
        }
        return editorPart;
    }

    public static ScriptFeatureEditor openInEditor(IScriptFeature script, boolean activate) throws CoreException {
        log.debug("Opening script feature '%s' %s.",script.getPath(), activate ? "and activate editor" : "");

        // The manager maps the feature to a file-system wrapper, and that wrapper's IFile adapter
        // is what the workbench opens below.
        ScriptFeatureFile scriptFile = ScriptFeatureFileManager.getInstance().getScriptFeatureFile(script);
        log.debug("Script feature file is %s", scriptFile.toString());
        
        IFile file = scriptFile.getAdapter(IFile.class);
        log.debug("Opening script feature file '%s' in editor", file);
        ScriptFeatureEditor editorPart = openInEditor(file, activate);
		return editorPart;
    }

	/**
	 * creates and opens an untitled adhoc script in the OScript editor
	 * 
	 * @param server
	 *            - the OScript Server to use for the adhoc script
	 */
	public static ScriptFeatureEditor openAdHocScript(IOScriptServer server) throws CoreException {

		IFolder scriptFolder = server.getScriptsFolder();
		// Picks a member name not already used in the folder, built from the Untitled prefix and
		// the .e extension, so the create call below does not run into an existing file.
		String scriptName = FileUtils.createUniqueMemberName(scriptFolder, "Untitled", ".e");
		IFile scriptFile = scriptFolder.getFile(scriptName);

		// The file starts with empty content; if creation fails, the CoreException propagates to
		// the caller and no editor is opened.
		scriptFile.create(new ByteArrayInputStream("".getBytes()), IResource.NONE, null);
		// Schedules the file on disk for deletion when the JVM exits, so ad hoc scripts do not
		// outlast the session.
		new File(scriptFile.getLocationURI()).deleteOnExit();

		ScriptFeatureEditor editor = openInEditor(scriptFile, true);
        return editor;
    }

}
