package com.weldero.oscript.compiler;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;

/**
 * <p>Marker consumer for VMs compiling events. Converts remote VM object into
 * local errors (IMarkers) on a file.
 */
public class OScriptSourceCompilerListener extends AbstractRemoteCompilerListener {
	private static final long serialVersionUID = 1L;
	private IProject project;
	private IFile overrideSourceFile = null; // non-null indicates that all errors/warnings go to this file.

    /**
     * Position where the last setMarker scan stopped: line, column, character offset and file. A
     * later marker at or after that point in the same file resumes from it instead of rereading
     * from the top. It stays valid only while the file content is unchanged.
     */
    private int cachedLine;
	private int cachedColumn;
	private int cachedOffset;
	private IFile cachedFile;

	public OScriptSourceCompilerListener(IProject project)
		throws RemoteException {
		super();
        this.project = project;
	}

	/**
	 * Creates a new compiler listener. Listener will annotate supplied with errors
	 * and warnings.
	 *
	 * @param overrideSourceFile file to receive warning and error annotations
	 * @throws RemoteException RMI failure
	 */
	public OScriptSourceCompilerListener(IFile overrideSourceFile) throws RemoteException {
		super();
		this.project = overrideSourceFile.getProject();
		this.overrideSourceFile = overrideSourceFile;
	}

	/**
	 * With an override file the name is ignored and may be null. Otherwise it must be non-empty or
	 * the assertion fails.
	 */
	private IFile getSourceFile(String file){
		if(overrideSourceFile != null){
			return overrideSourceFile;
		}

		// Must have a filename at this point
		Assert.isNotNull(file);
		Assert.isTrue(file.isEmpty() == false);

		return OclipseUtils.getAFileFromOSPathInProject(this.project, file);
	}

	@Override
	protected void problem(int severity, String message, String file, Integer lineNumber, Integer charStart, Integer charEnd) {
	    IFile sourceFile = getSourceFile(file);  // Get here and pass to the other functions to maximize caching

	    try {
            IMarker marker = sourceFile.createMarker("com.weldero.cside.ospaceProblemMarker");
            marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
            marker.setAttribute(IMarker.SEVERITY, severity);
            marker.setAttribute(IMarker.MESSAGE, message);

			// A null line leaves the marker without a line number. A character range is set only
			// when both offsets are present.
			if (lineNumber != null) {
				marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
			}
			if (charStart != null && charEnd != null) {
				marker.setAttribute(IMarker.CHAR_START, charStart);
				marker.setAttribute(IMarker.CHAR_END, charEnd);
			}
        } catch (CoreException e) {
            // well shucks, who knows what the problem could be ...
            OclipsePlugin.log(e);
        }	}

    @Override
    public void error(String message, String file, Integer lineStart, Integer charStart, Integer charEnd) {
        problem(IMarker.SEVERITY_ERROR, message, file, lineStart, charStart, charEnd);
    }

    @Override
    public void warning(String message, String file, Integer lineStart, Integer charStart, Integer charEnd) {
        problem(IMarker.SEVERITY_WARNING, message, file, lineStart, charStart, charEnd);
    }

    /**
     * Converts 1-based line/column pairs into character offsets by reading the file. Example: on a
     * line "abcdef", columns 3 to 5 give CHAR_START 2 and CHAR_END 5, covering "cde". Offsets
     * count decoded characters.
     */
    private void setMarker(IFile sourceFile, IMarker marker, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws CoreException, IOException {
        InputStream contents = sourceFile.getContents();
        BufferedReader reader = new BufferedReader(new InputStreamReader(contents, sourceFile.getCharset()));
    	
        if (lineStart == null || lineEnd == null || columnStart == null || columnEnd == null
                || lineStart <= 0 || lineEnd <= 0 || columnStart <= 0 || columnEnd <= 0) {
			// don't throw an exception here--we're in a callback
    	} 
        else {
        	// look in File object to find call start/end character positions
        	int currentPosition = 0;
        	int lineNumber = 1;
        	int column = 0;
        	int charStart = -1;
        	int charEnd = 0;
        	
        	// The cache is used only for the same file and for a start that is not before the
        	// cached position; reader.skip then moves past the characters already counted.
        	if (sourceFile.equals(cachedFile) && 
            	(lineStart.intValue() > cachedLine || (lineStart.intValue() == cachedLine && columnStart.intValue() >= cachedColumn))) {
        		currentPosition = cachedOffset;
                lineNumber = cachedLine;
                column = cachedColumn;
                reader.skip(cachedOffset);
        	}
        	
        	int currentByte;
        	while ((currentByte = reader.read()) != -1){
        		char currentChar = (char) currentByte;
        		// If the start column lies past the end of the line, the start falls on the last
        		// character before the newline.
        		if(lineNumber == lineStart && (column == columnStart || (charStart == -1 && currentChar == '\n'))) {
        			charStart = currentPosition-1;
        		}
        		// A newline on the end line ends the range there, even when the end column lies
        		// past the line.
        		if(lineNumber == lineEnd && (column == columnEnd || currentChar == '\n')) {
        			charEnd = currentPosition;
        			break;
        		}
        		if(currentChar == '\n') {
        			lineNumber++;
        			column = 0;
        		}
        		else {
        			column++;
        		}
        		currentPosition++;
        	}
        	if (currentByte == -1) {
        		charEnd = currentPosition;
        	}
        	// The loop breaks before advancing, so the cache points at the end character with its
        	// own line and column. A resumed scan reads that character again.
        	cachedLine = lineNumber;
        	cachedColumn = column;
        	cachedOffset = currentPosition;
        	cachedFile = sourceFile;
        	// If the file ends before the start line, both offsets collapse to the end of the file
        	// and give an empty range.
        	if (cachedLine < lineStart.intValue()) {
        		charStart = charEnd = currentPosition;
        	}            
    		marker.setAttribute(IMarker.CHAR_START, charStart);
    		marker.setAttribute(IMarker.CHAR_END, charEnd);     
        }
        contents.close();
    }

    /**
     * Parse errors get high priority; parse warnings below get normal priority.
     */
    @Override
    public void parseError(String message, String file, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws RemoteException {
	    IFile sourceFile = getSourceFile(file);  // Get here and pass to the other functions to maximize caching
	    
        try {
            IMarker marker = sourceFile.createMarker("com.weldero.cside.ospaceProblemMarker");
            marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            marker.setAttribute(IMarker.MESSAGE,  message);
            
            if (lineStart != null) { 
            	marker.setAttribute(IMarker.LINE_NUMBER,  lineStart);
            }
            // Unlike problem(), which receives offsets, parse reports give line/column pairs that
            // are converted here.
            setMarker(sourceFile, marker, lineStart, columnStart, lineEnd, columnEnd);
        } catch (CoreException e) {
            // well shucks, who knows what the problem could be ...
            OclipsePlugin.log(e);
		} catch (IOException e) {
			OclipsePlugin.log(e);
		}
    }

    @Override
    public void parseWarning(String message, String file, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws RemoteException {
	    IFile sourceFile = getSourceFile(file);  // Get here and pass to the other functions to maximize caching

        try {
		    IMarker marker = sourceFile.createMarker("com.weldero.cside.ospaceProblemMarker");
		    marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_NORMAL);
		    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
		    marker.setAttribute(IMarker.MESSAGE,  message);
		    
		    if (lineStart != null) { 
		    	marker.setAttribute(IMarker.LINE_NUMBER,  lineStart);
            }
		    setMarker(sourceFile, marker, lineStart, columnStart, lineEnd, columnEnd);
        } catch (CoreException e) {
            // well shucks, who knows what the problem could be ...
            OclipsePlugin.log(e);
		} catch (IOException e) {
			OclipsePlugin.log(e);
		}
    }
}
