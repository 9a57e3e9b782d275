/*
 * Builds the line breakpoint that matches an editor and line, picking the breakpoint kind from the
 * editor type. create finds the editor's workspace file and hands it to one of four creators. Two
 * of them, the OScript source and WebLingo creators, also map the line into a second file. For
 * OScript source that file is the feature's VM script file; for WebLingo it is the builder's
 * destination file. They remove the matching-kind breakpoint already on that line, so the new
 * breakpoint replaces it.
 */
package com.weldero.oclipse.debug.ui.breakpoints;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.builder.weblingo.WeblingoAndSupportBuilder;
import com.weldero.oclipse.debug.ui.Messages;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFile;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFileManager;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;
import com.weldero.oclipse.ui.editor.WebLingoEditor;
import com.weldero.oclipse.ui.editor.ast.LocationFeatureFinder;
import com.weldero.oclipse.ui.editor.ast.OScriptAST;
import com.weldero.oscript.parser.AST.Feature;

import java.text.MessageFormat;
import java.util.Arrays;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.ui.IWorkbenchPart;

public class OclipseBreakpointFactory {
	
	/**
	 * Only static factory methods are offered, so the class is never instantiated.
	 */
	private OclipseBreakpointFactory() {
	}
	
	/**
	 * Returns null when the part is not an AbstractOclipseTextEditor, when no file can be
	 * resolved, or when the editor is none of the three handled types.
	 */
	public static IBreakpoint create(IWorkbenchPart part, int lineNumber) throws CoreException {
		if(part instanceof AbstractOclipseTextEditor) {
			final AbstractOclipseTextEditor editor = (AbstractOclipseTextEditor) part;
			IFile file = Platform.getAdapterManager().getAdapter(editor, IFile.class);
			// Only a ScriptFeatureEditor gets a second try through its editor input; any other
			// editor whose file does not adapt yields null.
			if(file == null && editor instanceof ScriptFeatureEditor) {
				file = editor.getEditorInput().getAdapter(IFile.class);
			}
			if(file != null) {
				if(editor instanceof OScriptSourceEditor) {
					return createOScriptSourceLineBreakpoint(file, lineNumber);
				} else if(editor instanceof ScriptFeatureEditor) {
					final ScriptFeatureEditor feEditor = (ScriptFeatureEditor) editor;
					// Both branches use the same file and line; isScriptFeature alone decides
					// whether a script feature breakpoint or a plain OScript breakpoint is made.
					if(feEditor.isScriptFeature()) {
						return createScriptFeatureLineBreakpoint(file, lineNumber);
					} else {
						return createOScriptLineBreakpoint(file, lineNumber);
					}
				} else if(editor instanceof WebLingoEditor) {
					return createWebLingoLineBreakpoint(file, lineNumber);
				}
			}
		}
		return null;
	}

	static ScriptFeatureLineBreakpoint createScriptFeatureLineBreakpoint(IFile file, int lineNumber) throws CoreException {
		return new ScriptFeatureLineBreakpoint(file, lineNumber);
	}
	
	static OScriptLineBreakpoint createOScriptLineBreakpoint(IFile file, int lineNumber) throws CoreException {
		return new OScriptLineBreakpoint(file, lineNumber);
	}
	
	/**
	 * Parses the file, finds the feature that encloses lineNumber, and maps the line into that
	 * feature's VM script file. It then creates a breakpoint that links both locations. If the
	 * model is unavailable, the element is not an IOSpaceObject, or the feature is not an
	 * IScriptFeature, control falls through to the final CoreException.
	 */
	static OScriptSourceLineBreakpoint createOScriptSourceLineBreakpoint(IFile file, int lineNumber) throws CoreException {
		try {
			IOScriptModel model = OScriptModelManager.getOScriptModel();
			IOScriptElement element = model.getRelatedElement(file);
			if(element instanceof IOSpaceObject) {
				// parse the file
				OScriptAST ast = OScriptAST.create(file.getContents(), OScriptAST.ParseMethod.FILE);
				LocationFeatureFinder finder = new LocationFeatureFinder(lineNumber);
				ast.accept(finder);
				// get feature inside which the line is located
				Feature feature = finder.getFeature();
				// compute the corresponding line within the feature's VM script
				final int secondaryLineNumber = finder.getCorrectedFeatureLine(file);
				// The finder reports -1 when the source line has no VM script line, so the failure
				// is logged as a warning and also thrown as an error status.
				if(secondaryLineNumber == -1) {
					OclipsePlugin.logWarning(String.format("Cannot find VM location for breakpoint in " +
							"'%s [line: %d]'", file.getName(), lineNumber));
					throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(),
							MessageFormat.format(Messages.Breakpoint_CannotCreate_NoVMLocation__0__1__, 
									file.getName(), lineNumber)));
				}
				// The feature is looked up on the OSpace object by the name of the feature found
				// in the parsed source.
				final IFeature script = ((IOSpaceObject) element)
						.getFeature(feature.getName().getName());
				if(script instanceof IScriptFeature) {
					final ScriptFeatureFileManager manager = ScriptFeatureFileManager.getInstance();
					final ScriptFeatureFile scriptFeatureFile = manager
							.getScriptFeatureFile((IScriptFeature) script);
					// find marker at the VM Script location and remove its breakpoint
					// as the new secondary breakpoint replaces it
					final IMarker featureMarker = findMarker(scriptFeatureFile.getAdapter(IFile.class),
							ScriptFeatureLineBreakpoint.MARKER_TYPE, 
							secondaryLineNumber);
					// Null means no script feature breakpoint is on the mapped line, so nothing
					// has to be removed.
					if(featureMarker != null) {
						final IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
						final IBreakpoint breakpoint = breakpointManager.getBreakpoint(featureMarker);
						// only remove plain script feature breakpoints
						if(breakpoint instanceof ScriptFeatureLineBreakpoint) {
							// Passing true also deletes the old breakpoint's marker.
							breakpointManager.removeBreakpoint(breakpoint, true);
						}
					}
					return new OScriptSourceLineBreakpoint(file, lineNumber, 
							scriptFeatureFile.getAdapter(IFile.class), secondaryLineNumber);
				}
			}
		} catch(ModelInformationUnavailableExeption exeption) {}
		throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), 
				MessageFormat.format(Messages.Breakpoint_CannotCreate_NoVM_NoModel__0__1__, 
						file.getName(), lineNumber)));
	}
	
	/**
	 * The server file is resolved only for projects with the checked nature; otherwise it stays
	 * null and the breakpoint has no server counterpart. The same line number is used in both
	 * files.
	 */
	static WebLingoLineBreakpoint createWebLingoLineBreakpoint(IFile file, int lineNumber) throws CoreException {
		final IProject project = file.getProject();
		IFile serverFile = null;
		if(project.hasNature("com.weldero.cside.oscriptNature")) {
			serverFile = WeblingoAndSupportBuilder.getDestinationFile(file);
		}
		if(serverFile != null) {
			final IMarker serverMarker = findMarker(serverFile, 
					WebLingoLineBreakpoint.MARKER_TYPE, lineNumber);
			if(serverMarker != null) {
				final IBreakpointManager breakpointManager = DebugPlugin
						.getDefault().getBreakpointManager();
				final IBreakpoint serverBreakpoint = breakpointManager.getBreakpoint(serverMarker);
				if(serverBreakpoint instanceof WebLingoLineBreakpoint) {
					// the breakpoint is placed on the same line in the server file
					breakpointManager.removeBreakpoint(serverBreakpoint, true);
				}
			}
		}
		return new WebLingoLineBreakpoint(file, serverFile, lineNumber);
	}
	
	/**
	 * Searches only this file, including subtypes of markerType, and returns the first marker on
	 * exactly that line, or null. A marker with no line attribute reads as -1 and never matches a
	 * real line.
	 */
	private static IMarker findMarker(IFile file, String markerType, int line) throws CoreException {
		final IMarker[] markers = file.findMarkers(markerType,
				true, IResource.DEPTH_ZERO);
		final IMarker marker = Arrays.stream(markers)
				.filter(m -> m.getAttribute(IMarker.LINE_NUMBER, -1) == line)
				.findFirst().orElse(null);
		return marker;
	}

}
