/*
 * Maps a debugger stack frame to the element an editor should show. If the frame's file has a
 * session property holding a workspace path, and the resource there carries a line-breakpoint
 * marker, that resource is returned instead of the file. Otherwise, and when a lookup fails, the
 * frame's own source file is returned.
 */
package com.weldero.oclipse.debug;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.ui.breakpoints.WebLingoLineBreakpoint;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.model.IStackFrame;

public final class OScriptSourceLocator implements IPersistableSourceLocator
{

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.core.model.ISourceLocator#getSourceElement(org.eclipse
	 * .debug.core.model.IStackFrame)
	 */
	public Object getSourceElement(IStackFrame stackFrame)
	{

		// The cast assumes only OScriptStackFrame frames reach this locator; any other frame type
		// throws ClassCastException.
		OScriptStackFrame frame = (OScriptStackFrame) stackFrame;
		Object sourceElement = frame.getSourceFile();

		try
		{
			if (sourceElement instanceof IFile)
			{
				IFile file = (IFile) sourceElement;
				// Session properties are not persisted, so this is null unless something set it
				// during the current session.
				String source = (String) file.getSessionProperty(new QualifiedName(OclipsePlugin.getID(),
						"weblingo.source.path"));

				if (source == null)
				{
					return sourceElement;
				}

				// findMember returns null when nothing exists at that workspace path, which falls
				// back to the frame's file.
				IResource sourceResource = ResourcesPlugin.getWorkspace().getRoot().findMember(source);

				if (sourceResource == null)
				{
					return sourceElement;
				}

				// DEPTH_ZERO counts only markers on this resource itself, and subtypes of the
				// marker type also match.
				IMarker[] markers = sourceResource.findMarkers(WebLingoLineBreakpoint.MARKER_TYPE, true, IResource.DEPTH_ZERO);
				if (markers.length > 0)
				{
					return sourceResource;
				}
				else
				{
					return sourceElement;
				}

			}
		}
		catch (CoreException e)
		{
			// The failure is only logged at debug level, and control falls through to return the
			// frame's file.
			HLogger.getLogger().debug(
					String.format("Exception while trying to locate a source file via session property: %s",
							e.getMessage()));
		}
		return sourceElement;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IPersistableSourceLocator#getMemento()
	 */
	public String getMemento() throws CoreException
	{
		// No state is kept, so there is nothing to save, and both initialize methods do nothing.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.debug.core.model.IPersistableSourceLocator#initializeDefaults
	 * (org.eclipse.debug.core.ILaunchConfiguration)
	 */
	public void initializeDefaults(ILaunchConfiguration configuration) throws CoreException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.eclipse.debug.core.model.IPersistableSourceLocator#initializeFromMemento
	 * (java.lang.String)
	 */
	public void initializeFromMemento(String memento) throws CoreException
	{
	}

}
