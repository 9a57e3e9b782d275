/*
 * Lets the workbench ask an OScriptSourceEditor for its outline page, its backing workspace file,
 * a breakpoint-toggle target or its compiled object, each produced from the editor's own state on
 * request. Any other adaptable object, or a type not matched below, yields null.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.oclipse.debug.ui.breakpoints.OclipseEditorToggleBreakpointsTarget;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.ui.view.outline.OScriptContentOutlinePage;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public class OScriptSourceEditorAdapterFactory implements IAdapterFactory {

	private static final Class<?>[] ADAPTER_LIST = new Class<?>[] {
			IContentOutlinePage.class,
			IFile.class,
			IToggleBreakpointsTarget.class,
			IOSpaceObject.class
	};
	
	@Override
	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
		if (adaptableObject instanceof OScriptSourceEditor) {
			OScriptSourceEditor editor = (OScriptSourceEditor) adaptableObject;
			
			// A new breakpoint target is created for every request and is given no reference to
			// the editor.
			if (IToggleBreakpointsTarget.class.isAssignableFrom(adapterType)) {
				return adapterType.cast(new OclipseEditorToggleBreakpointsTarget());
				
			}
			if (IContentOutlinePage.class.isAssignableFrom(adapterType)) {
	            OScriptContentOutlinePage outline = editor.getContentOutlinePage();
	            return adapterType.cast(outline);
				
			}
			// Only file-backed inputs adapt to IFile; any other input falls through and returns
			// null.
			if (IFile.class.isAssignableFrom(adapterType)) {
		        IEditorInput input = editor.getEditorInput();
		        if (input instanceof FileEditorInput) {
		            return adapterType.cast(input.getAdapter(IFile.class));
		        }
		        
			}
			if (IOSpaceObject.class.isAssignableFrom(adapterType)) {
				return adapterType.cast(editor.getCompiledObject());
				
			}
		}
		
		return null;
	}

	@Override
	public Class<?>[] getAdapterList() {
		// The platform checks this list before calling getAdapter, so it must name exactly the
		// types handled above.
		return ADAPTER_LIST;
	}

}
