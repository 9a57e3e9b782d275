/*
 * Text editor for WebLingo files that reuses the shared AbstractOclipseTextEditor machinery but
 * leaves AST updates, selection tracking, folding and occurrence marking empty. initializeEditor
 * registers the editor with the plugin preference store, the theme engine preferences, the
 * breakpoint manager, the workspace and OScriptLanguage, and dispose removes each of these, so any
 * new registration needs a matching removal. Breakpoint line validation compiles the file, or its
 * builder destination, on the project's VM and asks the VM for the nearest line that can take a
 * breakpoint. After each workspace build the title image is rebuilt with an error or warning
 * overlay taken from the file's problem markers.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.builder.weblingo.WeblingoAndSupportBuilder;
import com.weldero.oclipse.model.language.OScriptLanguage;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.compiler.WeblingoCompiler;

import java.rmi.RemoteException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.e4.ui.css.swt.internal.theme.ThemeEngine;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.contexts.IContextService;
import org.osgi.framework.FrameworkUtil;

/**
 * Text editor for WebLingo files.
 */
public class WebLingoEditor extends AbstractOclipseTextEditor implements IResourceChangeListener {

	@Override
	protected void initializeEditor() {
		// The parent setup runs first, so the listener registrations and viewer configuration
		// below can build on it.
		super.initializeEditor();
		OScriptLanguage.addInitializationListener(this);

		fPreferenceStore = OclipsePlugin.getDefault().getPreferenceStore();
		fPreferenceStore.addPropertyChangeListener(this);
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(ThemeEngine.class).getSymbolicName());
		prefs.addPreferenceChangeListener(this);
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointManagerListener(this);
		// Only post-build events are requested, so resourceChanged refreshes the title once per
		// build rather than on every resource edit.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);

		// The configuration keeps a reference back to this editor, so setEditor must run before
		// the configuration is installed.
		fSourceViewerConfiguration = new OScriptSourceViewerConfiguration();
		fSourceViewerConfiguration.setEditor(this);
		setSourceViewerConfiguration(fSourceViewerConfiguration);
		setEditorContextMenuId("com.weldero.oclipse.ui.editor.WebLingoEditor.EditorContext");
	}

	@Override
	protected void createActions() {
		super.createActions();
		// Adds the toggle comment action to those the parent creates.
		createToggleCommentAction();
	}

	@Override
	protected void activateContexts() {
		super.activateContexts();
		// A failure to activate the context is logged and does not stop the editor from opening;
		// it only loses the key bindings tied to that context.
		try {
			IContextService contextService = getSite().getService(IContextService.class);
			if (contextService != null) {
				contextService.activateContext("com.weldero.oclipse.ui.contexts.webLingoEditor");
			}
		} catch (RuntimeException e) {
			OclipsePlugin.log(e);
		}
	}

	/**
	 * AST is currently not maintained for WebLingo editor.
	 *
	 * @see com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor#updateAST(org.eclipse.jface.text.IDocument, org.eclipse.jface.text.IRegion)
	 */
	@Override
	public void updateAST(IDocument document, IRegion modifiedRegion) {
	}

	/**
	 * AST is currently not maintained for WebLingo editor.
	 *
	 * @see com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor#selectionChanged()
	 */
	@Override
	public void selectionChanged() {
	}

	/**
	 * Code folding not supported in WebLingo editor.
	 */
	@Override
	protected void updateCodeFolding() {
	}

	/**
	 * Occurrence marking is currently not supported in WebLingo editor.
	 *
	 * @see com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor#updateOccurrenceMarking()
	 */
	@Override
	protected void updateOccurrenceMarking() {
	}

	@Override
	protected IProject getProject() {
		// The IFile comes through the adapter manager, such as the IFile adapter that
		// WebLingoEditorAdapterFactory returns for workspace file inputs.
		IFile file = Platform.getAdapterManager().getAdapter(this, IFile.class);
		return file.getProject();
	}

	/**
	 * Mapping of the valid breakpoint line number.
	 *
	 */
	@Override
	public int validateBreakpointLineNumber(int lineNumber) throws CoreException {
		try {
			int newLineNumber = lineNumber;
			IFile webLingoFile = getAdapter(IFile.class);
			// No IFile for an input outside the workspace; the toggle then creates nothing.
			if (webLingoFile == null) {
				return lineNumber;
			}
			// An oscript project sets breakpoints on the builder's destination file, so the
			// compile below uses that file instead of the WebLingo source.
			IProject project = getProject();

			if (project.hasNature("com.weldero.cside.oscriptNature")) {
				IFile destination = WeblingoAndSupportBuilder.getDestinationFile(webLingoFile);
				if (destination == null) {
					throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), String.format(
							"Unknown destination for WebLingo file '%s' - cannot set breakpoint.", webLingoFile.getName())));
				}
				webLingoFile = destination;
			}

			// The VM must both exist and accept breakpoint requests; otherwise the toggle fails
			// with an error status.
			IOScriptVM vm = VMRegistry.getInstance().getVM(project);
			if ((vm == null) || !VMRegistry.getInstance().canHandleBreakpointRequests(project)) {
				throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), String.format(
						"OScriptVM is not available - cannot set breakpoint.", webLingoFile.getName())));
			}

			// Check the next breakpoint line if supported.
			if (vm.hasCapability("GET_NEXT_BREAKPOINT_LINE")) {
				WeblingoCompiler compiler = new WeblingoCompiler(vm);
				long scriptPtr = compiler.compile(webLingoFile);
				// Anything other than a script value from the compile is treated as a failed
				// compile.
				if (vm.type(scriptPtr) != vm.constant_KOSValueTypeScript()) {
					throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), String.format(
							"Cannot compile WebLingo file '%s' - cannot set breakpoint.", webLingoFile.getName())));
				}
				newLineNumber = vm.getNextBreakpointLine(scriptPtr, lineNumber + 1) - 1;
			}

			return newLineNumber;
		} catch (RemoteException e) {
			// VM calls go over RMI, so a remote failure is turned into the CoreException the
			// caller expects.
			throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), "Breakpoint line validation failed.", e));
		}
	}

	/**
	 * Obtain an image for this editor used in the title bar.
	 */
	@Override
	public Image getTitleImage() {
		// keep the file icon
		Image titleImage = OclipsePlugin.getDefault().getSharedImage("icons/file_object16_b24.png");

		// add icon overlay if the file has error or warning markers
		final int flags = IResource.DEPTH_ZERO;
		IFile input = getEditorInput().getAdapter(IFile.class);
		if (input != null) {
			try {
				// Only the file's own problem markers and their subtypes count; the highest
				// severity picks the overlay, so an error wins over a warning, and info-only or
				// marker-free files keep the plain icon.
				int maxSeverity = input.findMaxProblemSeverity(IMarker.PROBLEM, true, flags);
				if (maxSeverity == IMarker.SEVERITY_ERROR) {
					ImageDescriptor errorOverlay = OclipsePlugin.getImageDescriptor("icons/ovr16/error_co.png");
					DecorationOverlayIcon decoratedTitle = new DecorationOverlayIcon(titleImage, errorOverlay, IDecoration.BOTTOM_LEFT);
					titleImage = JFaceResources.getResources().createImage(decoratedTitle);
				} else if (maxSeverity == IMarker.SEVERITY_WARNING) {
					ImageDescriptor warnOverlay = OclipsePlugin.getImageDescriptor("icons/ovr16/warning_co.png");
					DecorationOverlayIcon decoratedTitle = new DecorationOverlayIcon(titleImage, warnOverlay, IDecoration.BOTTOM_LEFT);
					titleImage = JFaceResources.getResources().createImage(decoratedTitle);
				}
			} catch (CoreException e) {
				HLogger.getLogger().error("Failed to add / remove error or warning overlay on editor title tab.");
				HLogger.getLogger().error(e);
			}
		}
		return titleImage;
	}

	@Override
	public void dispose() {
		// Each listener added in initializeEditor is removed here before the parent is disposed.
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointManagerListener(this);
		InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(ThemeEngine.class).getSymbolicName()).removePreferenceChangeListener(this);
		if (fPreferenceStore != null) {
			fPreferenceStore.removePropertyChangeListener(this);
		}
		OScriptLanguage.removeInitializationListener(this);
		super.dispose();
	}

	/**
	 * Refreshes the title image after a workspace build.
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		// The event comes from the build, which is not on the UI thread, so the title update is
		// posted to the display thread.
		if (event.getType() == IResourceChangeEvent.POST_BUILD) {
			// Need to set the image from the UI thread
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					setTitleImage(getTitleImage());
				}

			});
		}
	}
}
