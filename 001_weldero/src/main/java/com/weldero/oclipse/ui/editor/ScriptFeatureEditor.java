/*
 * Provides an Eclipse text editor for OScript code that edits either a script feature held in an
 * OSpace model or a plain file such as a temp file. When the input is a workspace file,
 * setDocumentProvider looks up the matching feature, and setScriptFeature registers the editor
 * with the model and the VM registry so that deletes, refreshes and VM removal can close or rebind
 * it. Saving writes the buffer through the document provider, pushes the normalized text to the
 * feature, compiles it, saves the owning OSpace and redraws the title icon. Title name, tooltip,
 * image and editability all derive from the attached feature and its OSpace lock, which is cached
 * in isOSpaceLocked until a model refresh clears it. A static block closes feature and temp-file
 * editors before the workbench shuts down.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFileManager;
import com.weldero.oclipse.model.language.OScriptLanguage;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptElementListener;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.editor.ast.BreakpointLineValidator;
import com.weldero.oclipse.ui.editor.ast.OScriptAST;
import com.weldero.oclipse.ui.editor.ast.OScriptAST.ParseMethod;
import com.weldero.oclipse.ui.editor.ast.ProjectionPositionFinder;
import com.weldero.oclipse.ui.view.ImageCache;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;
import com.weldero.oscript.compiler.ScriptCompiler;

import java.rmi.RemoteException;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.e4.ui.css.swt.internal.theme.ThemeEngine;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension4;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.texteditor.ContentAssistAction;
import org.osgi.framework.FrameworkUtil;

/**
 * Represents the OScript editor.
 */
public class ScriptFeatureEditor extends AbstractOclipseTextEditor implements VMRegistry.VMRegistrationListener, IOScriptElementListener, IShowInSource {
	
	/**
	 * Shared logger, used by both the static shutdown listener and the instance methods.
	 */
	private final static IHLogger log = HLogger.getLogger();
	
	/* The script feature loaded in this editor. Will be null if this is a temporary file. */
	private IScriptFeature scriptFeature;
	
	/**
	 * Holds the most recent occurrence finder; selectionChanged replaces it for each new text
	 * selection.
	 */
	private OccurrenceFinderJob fOccurrenceFinder;

	/**
	 * Computes folding ranges from the AST root element inside updateCodeFolding.
	 */
	private ProjectionPositionFinder fProjectionPositionFinder = new ProjectionPositionFinder();
	
	private ImageCache imageCache = ImageCache.getInstance();
	
	/**
	 * Three states: null means the lock has not been read yet, isEditable fills it lazily, and the
	 * OSpace-changed handler resets it to null so the next check re-reads the OSpace.
	 */
	private Boolean isOSpaceLocked;
	
	static {
		// Register listener for the proper closing of open script feature editors.
		// This prevents some ugly exceptions that can occur when closing the workbench.
		IWorkbenchListener shutdownListener = new IWorkbenchListener() {

			// Returning true lets shutdown go on; editors are closed with save set to false, so
			// unsaved edits in feature and temp-file editors are dropped.
			@Override
			public boolean preShutdown(IWorkbench workbench, boolean forced) {
				log.debug("OScript Feature Editor preShutdown() listener.");

				for(IWorkbenchWindow window : workbench.getWorkbenchWindows() ) {

					for (IWorkbenchPage page : window.getPages() ) {
						// MATCH_ID finds editors by this editor id alone and ignores their input.
						IEditorReference[] editorRefs = page.findEditors(null, "com.weldero.oclipse.ui.editor.OScriptEditor", IWorkbenchPage.MATCH_ID);	
						log.debug("There are %d OScript editors opened in the workbench.", editorRefs.length);

						for (IEditorReference editorRef : editorRefs) {

							// getEditor(false) does not restore an editor that was never
							// materialized, so editor can be null; the title then falls back to
							// "unknown" and the instanceof test skips it.
							IEditorPart editor = editorRef.getEditor(false);
							String title = editor == null ? null : editor.getTitle();
							title = (title == null)? "unknown" : title;

							if( editor instanceof ScriptFeatureEditor) {	
								log.debug("Closing editor '%s' if it is script featur or temp file", title);

								if( ((ScriptFeatureEditor)editor).isScriptFeature() ) {
									page.closeEditor(editor, false);
									log.debug("Closed editor '%s' (script feature)", title);									
								} else if(((ScriptFeatureEditor)editor).isTempFile() ) {
									page.closeEditor(editor, false);
									log.debug("Closed editor '%s' (temp file)", title);
								} else {
									log.debug("Editor '%s' not closed. Not a feature and not a temp file.");
								}

							} // end if instance of ScriptFeatureEditor
							else {
								log.debug("Not a script feature editor, not closing '%s'.", title);
							}
						} // end for loop to iterate through open editors
					} // end for loop to iterate through pages

				} // end for each window loop.

				log.debug("OScript Feature Editor preShutdown() listener finished.");
				return true;
			}

			@Override
			public void postShutdown(IWorkbench workbench) {
			}
		};
		
		log.debug("BEFORE - Registering shutdown listener for ScriptFeature Editor");
		// Runs once, when the class is first loaded, so the workbench must already exist at that
		// point.
		PlatformUI.getWorkbench().addWorkbenchListener(shutdownListener);
		log.debug("AFTER  - Registering shutdown listener for ScriptFeature Editor");
		
	} // end static block
	
	
	/**
	 * Builds a path-style tooltip: for feature "Execute" on object "Child" under object "Parent"
	 * in OSpace "core", it starts as "Child.Execute", the loop prepends "Parent/", and the OSpace
	 * prefix gives "[server] CORE:Parent/Child.Execute". When the chain does not end in an OSpace,
	 * only the feature's server in brackets is prepended.
	 */
	public static String getTitleToolTip (IScriptFeature scriptFeature) throws ModelInformationUnavailableExeption {
		IOSpaceObject osObject = scriptFeature.getParentObject();
		StringBuilder sb = new StringBuilder( osObject.getName() + "." + scriptFeature.getName() ); 
		
		IOScriptElement parent = osObject.getParent();
		// Each object name is inserted at the front, so the outermost object ends up first.
		while(parent instanceof IOSpaceObject) {
			sb.insert(0, parent.getName() + "/");
			parent = parent.getParent();
		}
		if( parent instanceof IOSpace) {
			sb.insert(0, "[" + parent.getOScriptServer() + "] " + parent.getName().toUpperCase() + ":");
		} else {
			sb.insert(0, "[" + scriptFeature.getOScriptServer() + "] ");
		}
		return sb.toString();
	}
	
	
	/**
	 * @see AbstractDecoratedTextEditor#initializeEditor()
	 */
	@Override
	protected void initializeEditor() {
		super.initializeEditor();
		// Every listener added in this method (language, plugin preferences, theme preferences,
		// breakpoint manager) has a matching removal in dispose, so additions here need one there
		// too.
		OScriptLanguage.addInitializationListener(this); // we want to update syntax highlighting when anything changes
		
		fPreferenceStore= OclipsePlugin.getDefault().getPreferenceStore();
		fPreferenceStore.addPropertyChangeListener(this );

		// listen for theme changes get any font changes
		IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(ThemeEngine.class).getSymbolicName());
        prefs.addPreferenceChangeListener(this);
        
        // listen for breakpoint changes
        DebugPlugin.getDefault().getBreakpointManager().addBreakpointManagerListener(this);
        // The configuration must be set here, before the source viewer is created, and it keeps a
        // back reference to this editor.
        fSourceViewerConfiguration= new OScriptSourceViewerConfiguration();
        fSourceViewerConfiguration.setEditor(this);
        setSourceViewerConfiguration(fSourceViewerConfiguration);
        setEditorContextMenuId("com.weldero.oclipse.ui.editor.OScriptEditor.EditorContext");
	}
	
	@Override
	protected void editorContextMenuAboutToShow(IMenuManager menu) {
		super.editorContextMenuAboutToShow(menu);

		// The format action goes into the edit group only when one was registered under
		// "ContentFormat"; otherwise the menu stays as the superclass built it.
		IAction action= getAction("ContentFormat"); //$NON-NLS-1$
		if (action != null)
			menu.appendToGroup("group.edit", action); //$NON-NLS-1$
	}

	@Override
	protected void setDocumentProvider(IEditorInput input) {
		// After the superclass picks the provider, a workspace file input is mapped to its
		// feature; a null lookup result leaves the editor in plain-file mode.
		super.setDocumentProvider(input);
		
		if( input instanceof IFileEditorInput ) {
			IFile file = input.getAdapter(IFile.class);
			if (file instanceof IFile) 
				setScriptFeature( ScriptFeatureFileManager.getInstance().getScriptFeature( file ) );				
		}
		else if( input instanceof FileStoreEditorInput ) { 
			// Files outside the workspace get no feature and are only logged.
			FileStoreEditorInput finput = (FileStoreEditorInput)input;
			HLogger.getLogger().info("Editor input not backed by file. Opening file outside of workspace: '%s'" , finput.getURI().toString());						
		}
	}
	
	/**
	 * @see org.eclipse.ui.part.EditorPart#setPartName(java.lang.String)
	 */
	protected void setPartName(String partName) {
		// Override the part name if you have a script feature attached.
		if (scriptFeature != null) {
			// With a feature attached, the tab shows "FeatureName - (ObjectName)", e.g. "Execute -
			// (Child)", in place of the name passed in.
			String objectName = scriptFeature.getParentObject().getName();
			partName = scriptFeature.getName() + " - (" + objectName + ")";
		}
		super.setPartName(partName);
	}
	
	@Override
	public String getTitleToolTip() {
		// A model failure while building the feature tooltip is swallowed, and the superclass
		// tooltip is used instead.
		String toolTip = null;
		if( scriptFeature != null )
			try {
				toolTip = getTitleToolTip(scriptFeature);
			} catch (ModelInformationUnavailableExeption e) {}
		
		if( toolTip == null ) 
			toolTip = super.getTitleToolTip(); // will return the path of the file if this is a temp file
		
		return toolTip;
	}
	
	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#getTitleImage()
	 */
	public Image getTitleImage() {
		// Starts from the feature's cached icon or a generic file icon, then layers overlays on
		// top.
		Image titleImage;
		
		if( scriptFeature != null )
			titleImage = imageCache.getImage(scriptFeature);
		else			
			titleImage = OclipsePlugin.getDefault().getSharedImage("icons/file_object16_b24.png");
		
		/* Decorate the icon with issue markers */
		IFile file = getEditorInput().getAdapter(IFile.class);
        // Overlays apply only to workspace-backed inputs; other inputs return the base image
        // unchanged.
        if (file != null) {
        	try {
        		// Only the highest problem severity on this one file (DEPTH_ZERO) is read, so an
        		// error overlay wins over a warning at the bottom-left corner.
        		int sev = file.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
        		if (sev == IMarker.SEVERITY_ERROR) {
        			ImageDescriptor overlay = OclipsePlugin.getImageDescriptor("icons/ovr16/error_co.png");
        			DecorationOverlayIcon fullDecoratedTitle = new DecorationOverlayIcon(titleImage, overlay, IDecoration.BOTTOM_LEFT);
        			titleImage = JFaceResources.getResources().createImage(fullDecoratedTitle);
        		} else if (sev == IMarker.SEVERITY_WARNING) {
        			ImageDescriptor overlay = OclipsePlugin.getImageDescriptor("icons/ovr16/warning_co.png");
        			DecorationOverlayIcon fullDecoratedTitle = new DecorationOverlayIcon(titleImage, overlay, IDecoration.BOTTOM_LEFT);
        			titleImage = JFaceResources.getResources().createImage(fullDecoratedTitle);
        		}
        	} catch (CoreException e) {}
        	
                /* Decorate the file with a lock icon if the OSpace is locked */
        	if( (scriptFeature != null) && !isEditable() ) {
        		// A read-only OSpace adds a lock at the bottom-right on top of any problem
        		// overlay; isEditable may read the OSpace lock here for the first time.
        		ImageDescriptor overlay = OclipsePlugin.getImageDescriptor("icons/ovr16/tree_lock_ovr.png");
        		DecorationOverlayIcon fullDecoratedTitle = new DecorationOverlayIcon(titleImage, overlay, IDecoration.BOTTOM_RIGHT );
				return JFaceResources.getResources().createImage(fullDecoratedTitle);
        	}
        }

        return titleImage;
	}
	
	
	protected void createActions() {
		super.createActions();
		
		// Bound to the standard proposals command id so the usual key binding triggers it; marking
		// it state dependent lets updateStateDependentActions enable or disable it as editability
		// changes.
		IAction action = new ContentAssistAction(OScriptEditorMessages.getBundleForConstructedKeys(), "Editor.ContentAssist.", this );
		action.setActionDefinitionId("org.eclipse.ui.edit.text.contentAssist.proposals");
		setAction("ContentAssistProposal", action);
		markAsStateDependentAction("ContentAssistProposal", true);
		
		createToggleCommentAction();
	}

	/**
	 * A feature needs a VM for its file's project and must still exist in its owning object, or an
	 * error dialog is shown and nothing is written; otherwise the steps run in order: file save,
	 * text re-read, feature update, compile, OSpace save.
	 */
	public void doSave(IProgressMonitor progressMonitor) {
		
		// A clean editor returns at once, so no compile and no OSpace save happen.
		if( !isDirty() )
			return; // do not save a file that has no change
		
		if (scriptFeature != null && getVM() == null) {
			OclipsePlugin.showErrorDialog("Cannot Save Script Feature", "The script cannot be saved because the OScript VM is unavailable.");
		} else if (scriptFeature != null && !scriptExists(scriptFeature)) {
			OclipsePlugin.showErrorDialog("Cannot Save Script Feature", "The script cannot be saved because it no longer exists.");
		} else {
			super.doSave(progressMonitor);
			
			/*
			 * Re-read the saved text into memory in case the document provider does any modifications.
			 */
			IDocument document = getDocumentProvider().getDocument(getEditorInput());
			// The text is read back after super.doSave, so the feature and the compiler get
			// exactly what the provider now holds.
			String editorBufferContents = document.get();
	
			if (scriptFeature != null) {
				saveScriptToVM(scriptFeature, editorBufferContents);
			}
			
			try {
				// Plain files and features are both compiled; a NoVMException is ignored because
				// VM absence was already reported before saving.
				compile(editorBufferContents);
			} catch (NoVMException e) {
				// The user was already informed about saving not being permitted.
			} catch (CoreException e) {
				OclipsePlugin.logError("Error compiling script", e);
			}
			
			if( scriptFeature != null) {
				try {
					// For an inherited feature, the field is replaced by whatever the parent
					// object now returns under the same name, so the OSpace save uses that entry;
					// if that is not a script feature, the error is logged and shown.
					if (scriptFeature.getFeatureType() == FeatureType.Inherited) {
						IOScriptElement feature = scriptFeature.getParentObject().getFeature(scriptFeature.getName());
						if (feature instanceof IScriptFeature) {
							scriptFeature = (IScriptFeature)feature;
						} else {
							throw new OclipseCoreException("Could not override script '" + scriptFeature.getName() + "'" );
						}
					}
			
					IOSpace ospace = scriptFeature.getOwningObject().getOSpace();
					// Saving can refresh and lock the OSpace, so the title image is recomputed
					// afterwards.
					ospace.save();
			
					/* OSpace has been refreshed and may have been locked */
					setTitleImage(getTitleImage());
				} catch (CoreException e) {
					OclipsePlugin.logAndShowError(e);
				}
			} else {
				// Save a temp file
				setTitleImage(getTitleImage());
			}
		}
	}


	/**
     * @see org.eclipse.ui.texteditor.AbstractTextEditor#createSourceViewer(org.eclipse.swt.widgets.Composite, org.eclipse.jface.text.source.IVerticalRuler, int)
     */
    protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles)
    {
        // Annotation access and the overview ruler are set up before the viewer that receives that
        // ruler is built; decoration support must be requested afterwards so it configures the new
        // viewer.
        fAnnotationAccess= getAnnotationAccess();
        fOverviewRuler= createOverviewRuler(getSharedColors());

        ISourceViewer viewer= new OScriptSourceViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
        // ensure decoration support has been created and configured.
        getSourceViewerDecorationSupport(viewer);
        return viewer;
    }
    
    /**
     * Mirrors isEditable, so a locked OSpace shows the editor as read-only.
     */
    public boolean isEditorInputReadOnly() {
    	// Called by Eclipse to set an icon on the editor.
    	return !isEditable();
    }
    
    public boolean isEditable() {
    	// Called by Eclipse to determine if to display the modification status '*' in the editor preview 
		boolean editable;
    	// A feature is editable only when its OSpace is not read-only, e.g. a read-only OSpace
    	// caches true and editing stays off until oscriptElementChanged clears the cache; plain
    	// files defer to the superclass.
    	if( scriptFeature != null) {
	    	if( isOSpaceLocked == null )
				isOSpaceLocked = scriptFeature.getParentObject().getOSpace().isReadOnly();
	
	    	editable = !isOSpaceLocked;
    	} else {
    		editable = super.isEditable();
    	}

    	return editable;
    }
    
    
    public void dispose() {
    	// Detaching the feature first removes the model and VM registry listeners; the later
    	// removals mirror initializeEditor.
    	setScriptFeature(null); // cleanup
    	OScriptLanguage.removeInitializationListener(this);
    	fPreferenceStore.removePropertyChangeListener(this);
    	InstanceScope.INSTANCE.getNode(FrameworkUtil.getBundle(ThemeEngine.class).getSymbolicName()).removePreferenceChangeListener(this);
    	DebugPlugin.getDefault().getBreakpointManager().removeBreakpointManagerListener(this);
    	super.dispose();
    }
    
    /*
     * @see VMRegistrationListener#vmRegistered(IOScriptVM, IProject)
     */
    public void vmRegistered(IOScriptVM vm, IProject project) {
    	// NO-OP
    }
	
	public void vmStarted(IOScriptVM vm, IProject project) {
		// NO-OP
	}
    
	/*
	 * @see VMRegistrationListener#vmRemoved(IProject)
	 */
	public void vmRemoved(IProject project) {
		// A feature editor closes without saving when the VM is removed; plain-file editors stay
		// open.
		if (scriptFeature != null) {
			// You cannot make any changes to a script feature that can't be saved.
			// So scrap it.
			close(false);
		}
	}
	
	/*
	 * @see IShowInSource#getShowInContext()
	 */
	public ShowInContext getShowInContext() {
		// The context carries only this editor and no selection.
		return new ShowInContext(this, null);
	}


	/*
	 * @see IOScriptElementListener#oscriptElementChanged(OScriptElementChangeEvent)
	 */
	public void oscriptElementChanged(OScriptElementChangeEvent event) {
		// Plain-file editors ignore model events, and only changed-element and removed-child
		// events are handled.
		if (scriptFeature == null) {
			return;
		}
		
		final int eventType = event.getType();
		// Only ELEMENT_CHANGED and CHILD_REMOVED events are handled; all others are ignored.
		if (eventType == OScriptElementChangeEvent.ELEMENT_CHANGED || eventType == OScriptElementChangeEvent.CHILD_REMOVED) {
			IOScriptElement element = event.getElement();
			// Same server?
			if (!scriptFeature.getOScriptServer().equals(element.getOScriptServer())) {
				return;
			}
			// Any script features gone?
			if (!scriptExists(scriptFeature)) {
				// A deleted feature closes the editor and discards its edits.
				close(false);
			} else if (element instanceof IOSpace && eventType == OScriptElementChangeEvent.ELEMENT_CHANGED) {
				// The OSpace case clears the lock cache and refreshes state asynchronously on the
				// UI thread, so the notifier does not wait for it.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						/* OSpace may have been locked on refresh */
						isOSpaceLocked = null;
						updateState(getEditorInput());
						updateStateDependentActions();
					}
				});
			} else if (element instanceof IOSpaceObject) {
				final IOSpaceObject parentObject = scriptFeature.getParentObject();
				// The object case runs synchronously on the UI thread, so the field is rebound
				// before the notification returns; the title is redrawn because the feature type
				// may have changed.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						IScriptFeature feature = (IScriptFeature) parentObject.getFeature(scriptFeature.getName());
						setScriptFeature(feature);
						
						/* Feature type may have changed on refresh */
						setTitleImage(getTitleImage());
					}
				});
			}
		}
	}
	
	/**
	 * Only a FileEditorInput counts; its project-relative path must start with "ide/temp", e.g.
	 * "ide/temp/a.os" is a temp file and "src/a.os" is not.
	 */
	public boolean isTempFile() {
		IEditorInput input = getEditorInput();
		if( input instanceof FileEditorInput ) {
			IFile f = ((FileEditorInput)input).getFile();
			String s = f.getProjectRelativePath().toString();
			
			if( s.startsWith("ide/temp") )
				return true;
			else
				return false;
		}
		
		return false;
	}

	/**
	 * True exactly when a feature is attached.
	 */
	public boolean isScriptFeature() {
		if( scriptFeature != null )
			return true;
		else
			return false;
	}

	public IScriptFeature getScriptFeature () {
		return scriptFeature;
	}
	
	/**
	 * Listeners are removed only on the change from an attached feature to null; attaching updates
	 * state, sets the "\n" delimiter and registers with the model and with the VM registry for the
	 * server's project.
	 */
	public void setScriptFeature(IScriptFeature script) {
		if (scriptFeature != null && script == null) {
			VMRegistry.getInstance().removeVMRegistrationListener(this);
			OScriptModelManager.getOScriptModel().removeOScriptElementListener(this);
		}
		
		scriptFeature = script;
		
		if (script != null) {
			updateState(getEditorInput());
			setInitialLineDelimiter("\n"); //$NON-NLS-1$ // start all new files with single newline
			
			OScriptModelManager.getOScriptModel().addOScriptElementListener(this); // handles the script being deleted
			VMRegistry.getInstance().addVMRegistrationListener(this, script.getOScriptServer().getEclipseProject());
		}
	}
	
	/**
	 * Only documents implementing IDocumentExtension4 accept an initial delimiter; runtime
	 * failures are logged rather than thrown, so attaching a feature still completes.
	 */
	private void setInitialLineDelimiter(String lineDelimiter) {
		try {
			IDocument document = getDocumentProvider().getDocument(getEditorInput());
			if (document instanceof IDocumentExtension4)
				((IDocumentExtension4) document).setInitialLineDelimiter(lineDelimiter);
		} catch (RuntimeException x) {
			OclipsePlugin.log(x);
		}
	}
	
	/**
	 * A non-file input yields null, which makes doSave refuse to save a feature.
	 */
	private IOScriptVM getVM() {
		IOScriptVM vm = null;
		IFile file = getEditorInput().getAdapter(IFile.class);
		if (file != null) {
			vm = VMRegistry.getInstance().getVM(file.getProject());
		}
		return vm;
	}
	
	/**
	 * Features and plain files use different compiler entry points; a non-file input is only
	 * logged, and nothing is compiled.
	 */
	private void compile(String bufferText) throws CoreException {
		IFile file = getEditorInput().getAdapter(IFile.class);
		if (file == null) {
			OclipsePlugin.logError("The OScript editor for '" + getTitle() + "' was not backed by a file.");
		} else if( scriptFeature != null) {
			ScriptCompiler.compileScriptFeature(file, bufferText);
		} else {
			ScriptCompiler.compileScriptFile(file, bufferText);
		}
	}
	
	/**
	 * False for a null feature, a missing owning object, or an owning object that no longer
	 * returns a script feature under the same name.
	 */
	private boolean scriptExists(IScriptFeature scriptFeature) {
		boolean exists = false;
		if (scriptFeature != null) {
			IOSpaceObject object = scriptFeature.getOwningObject();
			if (object != null) {
				IOScriptElement objectFeature = object.getFeature(scriptFeature.getName());
				if (objectFeature instanceof IScriptFeature)
					exists = true;
			}
		}
		return exists;
	}
	
	/**
	 * Saves the script contents to the VM and updates the OSpace model.
	 * If the script is inherited, listeners are notified that the parent object changed.
	 * @param scriptFeature
	 * @param scriptContents
	 */
	private void saveScriptToVM(IScriptFeature scriptFeature, String scriptContents) {
		boolean isInherited = false;
		// The feature type is read before setValue, and it decides whether listeners are notified
		// afterwards.
		if (scriptFeature.getFeatureType() == FeatureType.Inherited) {
			isInherited = true;
		}
		
		// FIRST - Remove \r\n problems.
		if( scriptContents.indexOf('\r') > 0 ) { 
			// Line endings are normalized to "\n": "a\r\nb\rc" becomes "a\nb\rc" after this pass
			// and "a\nb\nc" after the next.
			scriptContents = scriptContents.replaceAll("\\r\\n", "\n"); // prefer \n
			if( scriptContents.indexOf('\r') > 0 ) { // we could have values with \r still??
				scriptContents = scriptContents.replaceAll("\\r", "\n");
			}
		}
		
		// Pushes the normalized text into the feature.
		scriptFeature.setValue(scriptContents);
		
		// The event is built from the field rather than the parameter; doSave passes the field in,
		// so both are the same feature.
		if (isInherited) {
			// Refresh any views that show the script (the Script Feature view).
			OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(new OScriptElementChangeEvent(this.scriptFeature.getParentObject(), this.scriptFeature, OScriptElementChangeEvent.ELEMENT_CHANGED));
		}
	}
	
	@Override
	protected void activateContexts() {
		super.activateContexts();
		
		try {
			// Both the generic source-editor context and the script-editor context are activated,
			// so key bindings scoped to either one apply; runtime failures are logged.
			IContextService contextService = getSite().getService(IContextService.class);
			if (contextService != null) {
				contextService.activateContext("com.weldero.oclipse.ui.contexts.sourceEditor");
			}
			contextService.activateContext("com.weldero.oclipse.ui.contexts.scriptEditor");
		} catch (RuntimeException x) {
			OclipsePlugin.log(x);
		}
	}
	
	@Override
	protected void updateCodeFolding() {
	    // first check to see if code folding is enabled in the preferences
	    boolean isCodeFolding = OclipsePlugin.getDefault().getPreferenceStore().getBoolean("oscript.pref.codefolding");
	    // With the preference off, folding is cleared; otherwise positions come from the current
	    // AST, and nothing happens before an AST exists.
	    if( !isCodeFolding )
	    	clearFoldingStructure();
	    else if (ast != null) {
	        List<Position> projectionPositions = fProjectionPositionFinder.findProjectionPositions(ast.getRootElement());
	        updateFoldingStructure(projectionPositions);
	    }
	}
	
	/**
	 * Left empty; occurrence marking runs from selectionChanged instead.
	 */
	@Override
	protected void updateOccurrenceMarking() {
	}

	@Override
	public void updateAST(IDocument document, IRegion dr) {
		// Only the text of the given region is parsed as a script body; the new AST then drives
		// folding and the NLS scan, and a bad region leaves the previous AST in place.
		try {
			if (document != null) {
				ast = OScriptAST.create(
						document.get(dr.getOffset(), dr.getLength()),
						ParseMethod.SCRIPT_BODY
				);
				updateCodeFolding();
				scanForNlsInfractions(document);
			}
		} catch (BadLocationException x) {
			// Do nothing. No abstract syntax tree available.
		}
	}

	@Override
	public void selectionChanged() {
		// Each text selection gets a new finder job, which runs directly on the calling thread
		// with a null monitor instead of being scheduled.
		ISelectionProvider selectionProvider = getSelectionProvider();
		if (selectionProvider != null) {
			ISelection sel= selectionProvider.getSelection();
			if (sel instanceof TextSelection) {
				fOccurrenceFinder = new OccurrenceFinderJob((TextSelection)sel);
				fOccurrenceFinder.run(new NullProgressMonitor());
			}
		}
	}

	@Override
	protected IProject getProject() {
		// Only feature editors have a project, taken from the feature's server; plain files get
		// null.
		IProject project = null;
		if( scriptFeature != null) {
			project = scriptFeature.getOScriptServer().getEclipseProject();
		}
		return project;
	}

	@Override
	public int validateBreakpointLineNumber(int lineNumber) throws CoreException {
		try {
			int newLineNumber = lineNumber;
			
			if( scriptFeature != null) { // an actual script feature in the VM or model itself

				IOSpaceObject object = scriptFeature.getOwningObject();
				if (object != null) {
					// Let VM properly interpret the OScript compiled code to figure out where the next valid breakpoint line is located.
					if (!VMRegistry.getInstance().canHandleBreakpointRequests(getProject())) {
						throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), "OScriptVM not available: cannot validate breakpoint line."));
					}
					IOScriptVM vm = VMRegistry.getInstance().getVM(getProject());
					newLineNumber = vm.getNextBreakpointLine(object.getOSpace().getName(), object.getID().getID(), scriptFeature.getName(), lineNumber);
				}
			} else { // script file not yet in the VM or model

				// A plain file is parsed whole, and lines from the requested one upward are tried
				// until the validator reports a breakable line; e.g. request 5, validator for 5
				// gives -1, for 6 gives 8, so 8 is returned, and if none is found the request
				// stands.
				IDocument doc = getDocumentProvider().getDocument(getEditorInput());
				String buffer = doc.get();
				int lines = doc.getNumberOfLines();
				OScriptAST ast = OScriptAST.create(buffer, ParseMethod.SCRIPT_BODY);
				for( int i = lineNumber; i < lines; i++ ) {
					BreakpointLineValidator validator = new BreakpointLineValidator( i );
					ast.accept(validator);
					int nextBreakableLine = validator.getNextBreakableLine();
					if( nextBreakableLine != -1 ) {
						newLineNumber = nextBreakableLine;
						break;
					}
				} // end for loop
			} // end else, script not in the VM or model yet
			return newLineNumber;
			
		} catch (RemoteException e) {
			// Remote VM failures are wrapped in a CoreException that keeps the cause.
			throw new CoreException(new Status(IStatus.ERROR, OclipsePlugin.getID(), "Breakpoint line validation failed.", e));
		}
	}
	
	
} // end declaration of class
