/*
 * Writes every OScript problem marker in the workspace to a text file, one line per marker. export
 * opens the file, finds markers on all resources at infinite depth and reports one unit of
 * progress per marker. Cancelling stops the loop, but the file is still closed and the monitor is
 * still marked done.
 */
package com.weldero.oclipse.ui.wizard.export;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class MarkerExporter {
	
	IWorkspaceRoot wsRoot;
	Path exportDest;

	public MarkerExporter(IWorkspaceRoot root, Path dest) {
		wsRoot = root;
		exportDest = dest;
	}

	public void export(IProgressMonitor monitor) throws CoreException, IOException {
		
		// FileWriter replaces any existing file at the destination.
		try (PrintWriter out = new PrintWriter(new FileWriter(exportDest.toString()))) {
			IMarker[] markers = wsRoot.findMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_INFINITE);
			SubMonitor progress = SubMonitor.convert(monitor, markers.length);
			for (IMarker marker : markers) {
				if (progress.isCanceled()) break;
				// A missing severity defaults to IMarker.SEVERITY_INFO, so it prints as Info. Only
				// other codes give "<unknown>".
				int severityCode = marker.getAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
				String severity = "<unknown>"; //$NON-NLS-1$
				if (severityCode == IMarker.SEVERITY_ERROR) {
					severity = "Error"; //$NON-NLS-1$
				} else if (severityCode == IMarker.SEVERITY_WARNING) {
					severity = "Warning"; //$NON-NLS-1$
				} else if (severityCode == IMarker.SEVERITY_INFO) {
					severity = "Info"; //$NON-NLS-1$
				}
				// Each line holds the severity, the parent folder's filesystem path, the file
				// name, the line number and the message, separated by a comma and a tab, for
				// example Error, /ws/proj/src, a.os, 12, message.
				out.printf("%s,\t%s,\t%s,\t%d,\t%s%s", severity,  //$NON-NLS-1$
						marker.getResource().getParent().getLocation().toOSString(),
						marker.getResource().getName(), 
						marker.getAttribute(IMarker.LINE_NUMBER),
						marker.getAttribute(IMarker.MESSAGE),
						System.lineSeparator());
				progress.worked(1);
			}
		}
		finally {
			if (monitor != null) monitor.done();
		}
	}

}
