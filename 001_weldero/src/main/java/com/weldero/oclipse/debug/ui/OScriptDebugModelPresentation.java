/*
 * Supplies labels, value details and editor choices for the OScript debug model in the debug
 * views. getText formats localized message patterns with a 0/1 state flag, or with a frame's name
 * and line. computeDetail answers through the listener it is given. getEditorInput and getEditorId
 * map files, storage elements and line breakpoints to an editor input, and pick an editor ID from
 * the file's extension. The image, listener and attribute methods do nothing.
 */
package com.weldero.oclipse.debug.ui;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.debug.OScriptStackFrame;
import com.weldero.oclipse.debug.OScriptStorage;
import com.weldero.oclipse.debug.OScriptThread;
import com.weldero.oclipse.debug.ui.breakpoints.AbstractOScriptLineBreakpoint;
import com.weldero.oclipse.debug.ui.variables.OScriptValue;

import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

public final class OScriptDebugModelPresentation 
	implements IDebugModelPresentation {

    /**
     * Attributes passed in by the debug views are ignored, so no label ever depends on them.
     */
    public void setAttribute(String attribute, Object value) {
    }

    public Image getImage(Object element) {
        // Returning null lets the debug framework use its default image for every element.
        return null;
    }

    public String getText(Object element) {
        if (element instanceof OScriptDebugTarget) {
            OScriptDebugTarget t = (OScriptDebugTarget)element;
            // The pattern receives 1 when the target is terminated and 0 otherwise, so the
            // localized text can choose its wording from that number.
            return MessageFormat.format(com.weldero.oclipse.Messages.getString("OScript_Debug_Target_0"), t.isTerminated() ? 1 : 0); //$NON-NLS-1$
        }
        else if (element instanceof OScriptThread) {
            OScriptThread t = (OScriptThread)element;
            // The same scheme applies here: 1 when the thread is suspended, 0 when it is running.
            return MessageFormat.format(com.weldero.oclipse.Messages.getString("OScript_Thread_0"), t.isSuspended() ? 1 : 0); //$NON-NLS-1$
        }
        else if (element instanceof OScriptStackFrame) {
            OScriptStackFrame f = (OScriptStackFrame)element;
            try {
                // The frame name fills {0} and the line number fills {1}. If either getter throws
                // a DebugException, the exception is dropped and control falls through to the null
                // return.
                return MessageFormat.format(com.weldero.oclipse.Messages.getString("OScript_StackFrame_0_1"), f.getName(), f.getLineNumber()); //$NON-NLS-1$
            } catch (DebugException e) {
            }
        }
        // Other element types, and frames whose name or line could not be read, get null so the
        // framework falls back to its default label.
        return null;
    }

    public void computeDetail(IValue value, IValueDetailListener listener) {
        String detail = null;
        if (value instanceof OScriptValue) {
            try {
                // The detail string is preferred, and the plain value string is used only when
                // there is none. The listener is called only for OScriptValue, and gets the
                // exception message when an exception occurs.
                detail = ((OScriptValue)value).getDetailString();
                if (detail == null)
                	detail = value.getValueString();
                listener.detailComputed(value, detail);
            } catch (DebugException e) {
		        // The error is logged first so the full stack trace stays in the plugin log, while
		        // the detail pane shows only the message.
		        OclipsePlugin.logError("Error retrieving variable detail", e);
		        listener.detailComputed(value, e.getMessage());
            }
        }
    }

    public void addListener(ILabelProviderListener listener) {
    }

    public void dispose() {
    }

    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
    }

    public IEditorInput getEditorInput(Object element) {
        // The value stays null for any other element type, and casting null yields null, so the
        // caller gets no editor input.
        Object o = null;
        if (element instanceof IFile)
            o = new FileEditorInput((IFile)element);
        else if (element instanceof OScriptStorage)
            o = new OScriptStorageEditorInput((OScriptStorage)element);
        else if (element instanceof AbstractOScriptLineBreakpoint) {
        	// The breakpoint's marker resource is cast to IFile and opened as a workspace file
        	// input.
        	o = new FileEditorInput((IFile)((AbstractOScriptLineBreakpoint)element).getMarker().getResource());
        }
        return (IEditorInput)o;
    }

    public String getEditorId(IEditorInput input, Object element) {
        // This default covers storage elements, breakpoints on non-file resources and every other
        // element; the input argument is never consulted.
        String editorID = "com.weldero.oclipse.ui.editor.OScriptEditor"; //$NON-NLS-1$
        
        if (element instanceof IFile)
            editorID = getEditorId((IFile)element);
        else if (element instanceof IBreakpoint) {
        	// Breakpoints whose marker sits on a non-file resource keep the default editor.
        	IResource resource = ((IBreakpoint)element).getMarker().getResource();
        	if (resource instanceof IFile) {
        		editorID = getEditorId((IFile)resource);
        	}
        }
        
        return editorID;
    }
    
    private String getEditorId(IFile file) {
    	// For example, "Page.HTM" becomes "htm" and selects WebLingoEditor, and "run.oscript"
    	// selects OScriptSourceEditor. "notes.txt", or a name with no extension, keeps the default
    	// OScriptEditor.
    	String fileExtension = file.getFileExtension();
        String editorID = "com.weldero.oclipse.ui.editor.OScriptEditor"; //$NON-NLS-1$
        // getFileExtension returns null when the name has no extension, so such files skip the
        // checks below.
        if (fileExtension != null) {
	        // Lowercasing first makes the extension match case-insensitive.
	        fileExtension = fileExtension.toLowerCase();
	        if (fileExtension.equals("html") || fileExtension.equals("htm")) { //$NON-NLS-1$ //$NON-NLS-2$
	            editorID = "com.weldero.oclipse.ui.editor.WebLingoEditor"; //$NON-NLS-1$
	        } else if (fileExtension.equals("os") || fileExtension.equals("oscript")) { //$NON-NLS-1$ //$NON-NLS-2$
	        	editorID = "com.weldero.oclipse.ui.editor.OScriptSourceEditor"; //$NON-NLS-1$
	        } 
        }
        
        return editorID;
    }
}
