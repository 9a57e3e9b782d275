/*
 * Gives WebLingoEditor two adapters: a new breakpoint toggle target for ruler toggling, and the
 * IFile behind the editor input. Any other object or type gets null.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.oclipse.debug.ui.breakpoints.OclipseEditorToggleBreakpointsTarget;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.debug.ui.actions.IToggleBreakpointsTarget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Introduces IToggleBreakpointsTarget and IFile adapter support to WebLingoEditor to enable toggling line breakpoints on
 * the editor's vertical ruler.
 *
 *
 */
public class WebLingoEditorAdapterFactory implements IAdapterFactory {
	/**
	 * Lists both adapter types that getAdapter answers for WebLingoEditor.
	 */
	private final static Class<?>[] ADAPTER_LIST = new Class[] { IToggleBreakpointsTarget.class, IFile.class };

	public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
        if ((adaptableObject instanceof WebLingoEditor)) {
            if (IToggleBreakpointsTarget.class.isAssignableFrom(adapterType)) {
                return adapterType.cast(new OclipseEditorToggleBreakpointsTarget());
            }
            if (IFile.class.isAssignableFrom(adapterType)) {
                IEditorInput editorInput = ((WebLingoEditor) adaptableObject).getEditorInput();
                // Only workspace file inputs yield an IFile; any other input gets null, which
                // validateBreakpointLineNumber handles by returning the line unchanged.
                if (editorInput instanceof FileEditorInput) {
                    return adapterType.cast(editorInput.getAdapter(IFile.class));
                }
            }
        }
        return null;
    }

	public Class<?>[] getAdapterList() {
        return ADAPTER_LIST;
    }
}
