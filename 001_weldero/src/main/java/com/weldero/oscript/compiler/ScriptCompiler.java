package com.weldero.oscript.compiler;

import com.weldero.cside.util.FileUtils;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.filesystem.ScriptFileManager;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.io.IOException;
import java.rmi.RemoteException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Used for compile eScripts.
 */
@SuppressWarnings("serial")
public class ScriptCompiler {
  
  /**
   * Turns compiler problems into problem markers on the script file. Positions are resolved
   * against the file content read at construction, not the source string that was compiled.
   */
  private static class RemoteScriptCompilerListener extends AbstractRemoteCompilerListener {
    private static final long serialVersionUID = 1L;
    private IFile scriptFile;
    private String scriptContent;
    private String contentFromFile;
    private boolean lineNumbersOnly;
    private boolean hasLineNumberOffset;

    /**
     * Used by the two-argument entry points: line numbers only, with no offset, so markers get a
     * line but never a character range.
     */
    private RemoteScriptCompilerListener(IFile scriptFile, String scriptContent) throws IOException, CoreException {
      this.scriptFile = scriptFile;
      this.scriptContent = scriptContent;
      this.lineNumbersOnly = true;
      this.hasLineNumberOffset = false;
      // Reading the file here makes an IOException or CoreException surface before compilation
      // starts.
      this.contentFromFile = FileUtils.getContent(scriptFile);
    }
    
    /**
     * @param lineNumbersOnly Indicates that start/end chars are not really character locations in the document
     * but are actually representations of the line numbers.
     */
    public RemoteScriptCompilerListener(IFile scriptFile, String scriptContent, boolean lineNumbersOnly, 
        boolean hasLineNumberOffset) throws IOException, CoreException {
      this.scriptFile = scriptFile;
      this.scriptContent = scriptContent;
      this.lineNumbersOnly = lineNumbersOnly;
      this.hasLineNumberOffset = hasLineNumberOffset;
      this.contentFromFile = FileUtils.getContent(scriptFile);
    }

    @Override
    protected void problem(int severity, String message, String filename, Integer lineNumber, Integer charStart, Integer charEnd) {
      try{
        IMarker marker = scriptFile.createMarker("com.weldero.cside.ospaceProblemMarker");
        marker.setAttribute(IMarker.PRIORITY, IMarker.PRIORITY_HIGH);
        marker.setAttribute(IMarker.SEVERITY, severity);
        marker.setAttribute(IMarker.MESSAGE, message);
        
        if(lineNumber != null) {
          // With hasLineNumberOffset the reported line is one too far, so a reported line 5
          // becomes marker line 4.
          marker.setAttribute(IMarker.LINE_NUMBER, lineNumber - (hasLineNumberOffset ? 1 : 0));
          // A character range is set only when the positions are real columns and cover at least
          // one character. Equal start and end leave a line-only marker.
          if(!lineNumbersOnly && charStart != null && charEnd != null && !charStart.equals(charEnd)){
            /* What we need to do here is translate from line number and character start/end to global 
             * character start/end for use by the marker.  
             * First, we need to find the character start offset of the lineNumber.
             * We add the offset for each line that we have, to get the character (global) of the line, 
             * then add the character to the character start and character end values.
             */
            int lineOffSet = 0;
            // Line numbers are 1-based, and each pass steps past one newline. For "ab\ncd\nef" and
            // line 3, the offset becomes 3 and then 6, the start of "ef". A preceding "\r" stays
            // with the previous line, so CRLF files give the same offsets.
            for(int i=1; i<lineNumber;i++)
              lineOffSet = contentFromFile.indexOf('\n', lineOffSet) + "\n".length();
            // Columns become document offsets. For example, column 2 on line 3 above becomes 8.
            charStart += lineOffSet;
            charEnd += lineOffSet;
            /* Now verfiy that we have not gone past the end of file.  If we have, then tag the whole file. */
            if (charStart>=contentFromFile.length()) {
              charStart=lineOffSet;
              charEnd=scriptContent.length();
            } else { /* only do the following adjustment if charStart < contentFromFile.length 
             * verify that the character at charStart is not a newline 
             */
              if (contentFromFile.charAt(charStart)=='\n' || contentFromFile.charAt(charStart)=='\r') { /* make sure that the character start is not at a newline */
                // If the start lands on a line break, the range instead runs from the start of the
                // line up to that break, so the marker covers the line's text.
                charEnd = charStart;
                charStart = lineOffSet;
              }
            }
            marker.setAttribute(IMarker.CHAR_START, charStart);
            marker.setAttribute(IMarker.CHAR_END, charEnd);
          }
        } 
      } catch (CoreException e) {
        // A marker failure is logged and that problem dropped, so the remaining problems are still
        // reported.
        OclipsePlugin.log(e);
      }
    }

    /**
     * Parse callbacks are ignored here; only problem() produces markers.
     */
    @Override
    public void parseError(String message, String filename, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws RemoteException {
    //do nothing
    }

    @Override
    public void parseWarning(String message, String filename, Integer lineStart, Integer columnStart, Integer lineEnd, Integer columnEnd) throws RemoteException {
    //do nothing
    }
  
  }

  /**
   * A static method used to compile the script feature source.
   * 
   * This method does not return anything.  Please see usages on specific details of expected behavior.
   * 
   * @param file The file that contains the definition for the class that the script feature is to be added to
   * @param source The actual script content.
   * @throws CoreException Any exception
   */
  public static void compileScriptFeature(IFile file, String source) throws CoreException {
    IProject project = file.getProject();
    IOScriptVM vm = VMRegistry.getInstance().getVM(project);
    // The VM is checked before old markers are deleted, so a missing VM leaves the existing
    // markers in place.
    if (vm == null)
      throw new NoVMException();
  
    /* Delete the old markers before compiling. */
    file.deleteMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_ZERO);
  
    /* Compile up the script. */
    // The returned pointer is not kept; only the markers the listener creates matter here.
    try {
      /* The uriOfFile is null because this does not have a file location. */
      vm.compileScript(source, null, new RemoteScriptCompilerListener(file, source));
    } catch (IOException e) {
      // RemoteException is an IOException, so VM call failures land here too, along with file read
      // failures from the listener. VM liveness is rechecked before rethrowing.
      VMRegistry.getInstance().checkVitality(project);
      throw new OclipseCoreException(e);
    }
  }

  /**
   * A static method used to compile a script, most likely an eScript file
   * that is in the project and whose file is accessible via the workspace.
   * 
   * @param file the script file
   * @param source the script content
   * @param listener receives the compiler problems
   * @return the compiled script pointer, or 0 if compiling did not produce a script
   * @throws CoreException if no VM is available or the VM call fails
   */
  public static long compileScriptFile(IFile file, String source, AbstractRemoteCompilerListener listener) throws CoreException {
    try {
      IOScriptVM vm = VMRegistry.getInstance().getVM(file.getProject());
      if (vm == null)
        throw new NoVMException();
      
      /* Delete the old markers before compiling. */
      file.deleteMarkers("com.weldero.cside.ospaceProblemMarker", true, IResource.DEPTH_ZERO);

      /* Compile up the script.  Do the ScriptFileManager bit.  Return the compiled script. */
      long compiledScriptPtr = vm.compileScript(source, file.getLocationURI().toString(), listener);
      // A compile that does not yield a script value returns 0 and is never registered with the
      // ScriptFileManager.
      if (vm.type(compiledScriptPtr) != vm.constant_KOSValueTypeScript())
        return 0l; 
      // Only positive pointers are associated with the file.
      if (compiledScriptPtr > 0) {
        // saving the compiled script pointer in the script file manager.
        ScriptFileManager.getInstance().associateScriptWithFile(file, compiledScriptPtr);
      }
      return compiledScriptPtr;
    } catch (RemoteException e) {
      // Only RemoteException is caught; NoVMException and marker deletion failures propagate as
      // thrown.
      VMRegistry.getInstance().checkVitality(file.getProject());
      throw new OclipseCoreException(e);
    }  
  }

  /**
   * Convenience version of {@link #compileScriptFile(IFile, String, AbstractRemoteCompilerListener)}
   * using the {@link RemoteScriptCompilerListener} listener.
   */
  public static long compileScriptFile(IFile file, String source) throws CoreException {
    try {
      // Building the listener reads the file, so its IOException is wrapped here.
      return compileScriptFile(file, source, new RemoteScriptCompilerListener(file, source));
    } catch (IOException iox) {
      throw new OclipseCoreException(iox);
    }
  }

  /**
   * For compiling a weblingo file that needs to be a generated converted by the
   * WebLingo Converter.  This method makes sure that the line numbers of the errors
   * are right.
   * 
   * @param file the weblingo file
   * @param source the converted script content
   * @param hasLineNumberOffset whether reported line numbers are one line too far
   * @return the compiled script pointer, or 0 if compiling did not produce a script
   * @throws CoreException if no VM is available or the VM call fails
   */
  public static long compileConvertedWeblingoFile(IFile file, String source, boolean hasLineNumberOffset) throws CoreException {
    try {
      // lineNumbersOnly is true because positions in the converted source are not columns in the
      // weblingo file.
      return compileScriptFile(file, source, new RemoteScriptCompilerListener(file, source, true, hasLineNumberOffset));
    } catch (IOException iox) {
      throw new OclipseCoreException(iox);
    }
  }

  // static class only
  private ScriptCompiler() {};
}
