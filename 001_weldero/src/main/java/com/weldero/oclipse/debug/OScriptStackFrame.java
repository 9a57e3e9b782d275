package com.weldero.oclipse.debug;

import com.weldero.cside.util.FileUtils;
import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.Messages;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.debug.ui.breakpoints.OScriptSourceLineBreakpoint;
import com.weldero.oclipse.debug.ui.variables.ArgumentVariable;
import com.weldero.oclipse.debug.ui.variables.LocalVariable;
import com.weldero.oclipse.debug.ui.variables.OScriptVariable;
import com.weldero.oclipse.debug.ui.variables.ThisVariable;
import com.weldero.oclipse.debug.ui.variables.ThreadGlobalVariable;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFile;
import com.weldero.oclipse.filesystem.scriptfeature.ScriptFeatureFileManager;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOScriptProject;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.ModuleFolder;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OScriptModule;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.FrameVariableTable;
import com.weldero.oscript.OSpaceDTO;
import com.weldero.oscript.ObjectID;
import com.weldero.oscript.SourceRefInfo;
import com.weldero.oscript.compiler.ast.FeatureNode;
import com.weldero.oscript.compiler.ast.OScriptParseTree;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;

/**
 * Debug model element for one VM frame of an OScript thread. Name, source file, line mapping and
 * variables are fetched from the VM on demand, using this frame's ID.
 */
public final class OScriptStackFrame extends OScriptDebugElement implements IStackFrame
{
  private final int                 frameID;
  private String                    fName;
  private IFile                     sourceFile;
  /**
   * Stays true until a source lookup completes. Once it is false, getSourceFile returns the cached
   * file, even a null one, without asking the VM again.
   */
  private boolean                   sourceFileUnresolved = true;
  private SourceRefInfo             fSourceRefInfo;
  private final OScriptThread       thread;
  private List<IVariable>           fFrameVariables      = Collections.synchronizedList( new ArrayList<IVariable>() );
  private String                    source;
  private String                    featureType;
  /**
   * Set only when a breakpointed .os file was chosen as the source file. getLineNumberInOSFile
   * maps lines only while this is true.
   */
  private boolean                   isUsingSourceFile;

  OScriptStackFrame( OScriptThread thread, int frameID )
  {
    super( thread.getDebugTarget() );
    this.thread = thread;
    this.frameID = frameID;
    this.fName = null; // Allow lazy loading
    fFrameVariables.clear(); // So they are reloaded as needed
  }

  int getID()
  {
    return frameID;
  }

  /**
   * @see IStackFrame#getThread()
   */
  public IThread getThread()
  {
    return thread;
  }

  /**
   * @see IStackFrame#getName()
   */
  public String getName() throws DebugException
  {
    // Computed once per frame and cached afterwards.
    if( fName == null ) // Lazy load.
    {
      DebugVMWrapper vm = this.getVM();
      fName = vm.getFrameName( frameID );

      // If "this" is an assoc or a frame, qualify the name with its value
      long thisValue = vm.getThis( frameID );
      int thisType = vm.type( thisValue );
      if( thisType == vm.constant_KOSVALUE_TYPE_ASSOC() || thisType == vm.constant_KOSVALUE_TYPE_FRAME() )
      {
        // %08X prints thisValue in upper-case hex, zero-padded to at least 8 digits. For example,
        // 255 gives "#000000FF.Feature".
        fName = String.format( "#%08X.%s", thisValue, vm.getFeatureName( frameID ) );
      }
    }

    return fName;
  }

  /**
   * @see IStackFrame#getLineNumber()
   */
  public int getLineNumber() throws DebugException
  {
    // -1 tells the platform that the line is unknown while the thread runs.
    return isSuspended() ? getOScriptLineNumber() : -1;
  }

  private int getOScriptLineNumber()
  {
    DebugVMWrapper vm = this.getVM();
    int ln = vm.getLineNumber( frameID );

    // The VM reports lines below 1 when it has no position; these are normalized to -1, meaning
    // unknown.
    if( ln < 1 )
      ln = -1;
    else
    {
      // Cached here so that getSourceFile can reuse it without another VM call.
      fSourceRefInfo = vm.getSourceRefInfo( frameID );

      if( fSourceRefInfo.getType() == SourceRefInfo.TYPE_WEBLINGO )
      {
        try
        {
          IProject projectForFile = getProject();
          sourceFile = getWeblingoFileForStackFrame( projectForFile, vm, fSourceRefInfo.getFileSpec() );
          if( sourceFile != null )
          {
            // The VM is giving us line numbers offset by 1 from the DU
            if( ln > 1 )
              ln--;
            else
              ln = -1;
          } else
          {
            // Create a temp script file from the weblingo code and open it in
            // the Eclipse editor.
            // The user will then have the ability to debug the oscript code.
            OclipsePlugin.logWarning( "The weblingo file could not be found in the project: "
                + fSourceRefInfo.getFileSpec() );
            // A temp file holds the VM's source text as is, so its line numbers are used without
            // the offset.
            sourceFile = createTempFileForStackFrame( projectForFile, vm );
          }
          // Marks the file as resolved so getSourceFile does not repeat the lookup. If a
          // CoreException is thrown, the file stays unresolved.
          sourceFileUnresolved = false;
        } catch( CoreException e )
        {
          OclipsePlugin.log( e );
        }
      } else
      {
        try
        {
          // Mapping to .os lines happens only when the launch attribute is enabled.
          if( useSourceFileForDebug() )
            ln = getLineNumberInOSFile( ln );
        } catch( CoreException e )
        {
          OclipsePlugin.log( e );
        }
      }
    }

    return ln;
  }

  private boolean useSourceFileForDebug() throws CoreException
  {
    // Absent attribute defaults to true.
    return getDebugTarget().getLaunch().getLaunchConfiguration().getAttribute( "useSourceFileForDebug", true );
  }

  /**
   * Returns the start row of the named feature in the parse tree of osFile. Returns 0 when the
   * feature is absent from the tree and -1 when no tree is available. Also stores the feature's
   * lower-cased type in featureType.
   */
  private int getFeatureLocation( IFeature f, IFile osFile ) throws CoreException, IOException
  {
    OScriptParseTree tree = OScriptSourceFileDebugUtil.getParseTree( osFile );
    if( tree != null )
    {
      FeatureNode ast = tree.getObject().getFeatureByName( f.getName() );
      if( ast == null )
      {
        HLogger.getLogger().error( "getFeatureLocation is called with null treeFeature for file %s", osFile ); //$NON-NLS-1$
        return 0;
      }
      this.featureType = ast.getType().toLowerCase();
      return ast.getLocation().getStart().getRow();
    } else
    {
      return -1;
    }
  }

  /**
   * Returns the line number for the line it is running in the actual OS file.
   * 
   * @param lineNumber
   *        line number from running (edit time copy) script
   * @return corresponding line number in source OS file
   */
  private int getLineNumberInOSFile( int lineNumber )
  {
    int scriptFeatureLocation = 0;
    int lineNumberInOSFile = lineNumber;

    // getSourceFile may also set isUsingSourceFile, so it must run before the check below.
    if( this.sourceFile == null )
      // stackframe.getSourceFile initialized this
      getSourceFile();
    if( this.sourceFile != null && isUsingSourceFile )
    {
      DebugVMWrapper vm = getVM();
      String scriptFeatureName = vm.getFeatureName( frameID );
      IOScriptModel model = OScriptModelManager.getOScriptModel();

      IOSpaceObject ospaceObject = (IOSpaceObject)model.getRelatedElement( this.sourceFile );
      if( ospaceObject != null )
      {
        IScriptFeature scriptFeature = (IScriptFeature)ospaceObject.getFeature( scriptFeatureName );
        int scriptFeatureLoc = -1;
        try
        {
          scriptFeatureLoc = getFeatureLocation( scriptFeature, this.sourceFile );
        } catch( CoreException e )
        {
          OclipsePlugin.logError(
              "Could not determine the line number in the source (.os) file: " + e.getMessage(), e ); //$NON-NLS-1$
        } catch( IOException e )
        {
          OclipsePlugin.logError(
              "Could not determine the line number in the source (.os) file: " + e.getMessage(), e ); //$NON-NLS-1$
        }

        // A result of -1 (no parse tree, or the lookup threw) leaves the VM line number unchanged.
        if( scriptFeatureLoc != -1 )
        {
          if( this.source == null )
            this.source = vm.getSource( frameID );

          // Only non-"script" features subtract the offset of the first non-comment line of the VM
          // source. featureType is set as a side effect of getFeatureLocation.
          if( this.source != null && this.featureType != null && !this.featureType.equals( "script" ) )
          {
            scriptFeatureLocation = OScriptSourceFileDebugUtil.getFirstNonCommentLineNumberForScriptFeature( this.source );
          }

          // Worked example: VM line 12, first non-comment line 3, feature starting at row 40 gives
          // 12 - 3 + 40 = 49. For a "script" feature the offset stays 0, so the result is 12 + 40
          // = 52.
          lineNumberInOSFile = lineNumber - scriptFeatureLocation + scriptFeatureLoc;
        }
      }
      return lineNumberInOSFile;
    } else
      return lineNumberInOSFile;
  }

  /**
   * Returns a file to use for the source display.
   * 
   * @return a file to use for the source display
   */
  IFile getSourceFile()
  {
    // Resolution happens at most once. On CoreException the error is shown and the flag stays set,
    // so the next call tries again.
    if( this.sourceFileUnresolved )
    {
      IFile sourceFile = null;
      IProject p = getProject();

      DebugVMWrapper vm = getVM();

      try
      {
        if( fSourceRefInfo == null )
          fSourceRefInfo = vm.getSourceRefInfo( frameID );

        // Three cases: a WebLingo page, a script feature (the VM reports a source OSpace), or a
        // plain script addressed by file spec.
        if( fSourceRefInfo.getType() == SourceRefInfo.TYPE_WEBLINGO )
        {
          sourceFile = getSourceFileForWeblingoFrame( p, vm );
        } else
        {
          // a source OSpace name means the frame runs a script feature
          String sourceOSpaceName = vm.getSourceOSpaceName( frameID );
          if( sourceOSpaceName != null )
          {
            sourceFile = getSourceFileForScriptFeatureFrame( p, vm, sourceOSpaceName );
          } else
            sourceFile = getSourceFileForScriptFrame( p, vm, sourceFile );
        }

        this.sourceFile = sourceFile;
        this.sourceFileUnresolved = false;
      } catch( CoreException e )
      {
        OclipsePlugin.logAndShowError( e );
      }
    }
    return this.sourceFile;
  }

  /**
   * Handle a stack frame from an OScript Feature
   * 
   * @param p
   * @param vm
   * @param sourceOSpaceName
   * @throws CoreException
   */
  private IFile getSourceFileForScriptFeatureFrame( IProject p, DebugVMWrapper vm, String sourceOSpaceName )
      throws CoreException
  {
    // OSpace names are lower-cased before both the local and the remote lookup.
    sourceOSpaceName = sourceOSpaceName.toLowerCase();
    IOScriptServer server = OScriptModelManager.getOScriptServer( p );
    IOSpace space = server.getOSpace( sourceOSpaceName );
    if( space == null )
    {
      // if the OSpace cannot be found locally, get it from the VM and create an associated OSpace
      try
      {
        OSpaceDTO dto = vm.getRemoteVM().getOSpace( sourceOSpaceName );
        if( dto != null )
        {
          // A placeholder module named "unknown" in STAGING hosts the OSpace rebuilt from the VM's
          // description.
          OScriptModule module = new OScriptModule( server, "unknown", "", ModuleFolder.Location.STAGING );
          space = OScriptElementFactory.getInstance().getOSpace( module, dto );
          module.registerOSpace( space );
        }
      } catch( RemoteException e )
      {
        // Checks whether the VM is still alive, then falls through to the space == null check and
        // throws.
        VMRegistry.getInstance().checkVitality( getProject() );
        OclipsePlugin.log( e );
      }

      // an exception has occurred or the OSpace is not available through the server, either way, we're blocked.
      if( space == null )
        throw new OclipseCoreException( "OSpace is unavailable. Unable to find script " + getName() ); //$NON-NLS-1$
    }
    ObjectID objectID = new ObjectID( space, vm.getSourceObjectID( frameID ) );
    IOSpaceObject ospaceObject = server.getOSpaceObject( objectID );

    // The .os file is preferred only when it carries at least one source line breakpoint marker on
    // the file itself (DEPTH_ZERO). Otherwise the script feature file is used.
    if( useSourceFileForDebug() )
    {
      IOScriptModel model = OScriptModelManager.getOScriptModel();
      IResource relatedResource = model.getRelatedResource( ospaceObject );

      if( relatedResource instanceof IFile )
      {
        final IMarker[] breakpointMarkers = ( (IFile)relatedResource ).findMarkers(
            OScriptSourceLineBreakpoint.MARKER_TYPE, true, IResource.DEPTH_ZERO );
        if( breakpointMarkers.length > 0 )
        {
          isUsingSourceFile = true;
          return (IFile)relatedResource;
        }
      }
    }

    String scriptName = vm.getFeatureName( frameID );
    IScriptFeature scriptFeature = (IScriptFeature)ospaceObject.getFeature( scriptName );
    ScriptFeatureFile scriptFeatureFile = ScriptFeatureFileManager.getInstance().getScriptFeatureFile( scriptFeature );
    return scriptFeatureFile.getAdapter( IFile.class );
  }

  /**
   * Handle a stack frame for a "normal" oscript
   * 
   * @param p
   * @param vm
   * @param scriptFile
   * @throws CoreException
   */
  private IFile getSourceFileForScriptFrame( IProject p, DebugVMWrapper vm, IFile scriptFile ) throws CoreException
  {
    String fileSpec = fSourceRefInfo.getFileSpec();

    // Note the 'file' from a "normal" stack frame may have a url
    // equivalent. In that case, lets convert it.
    // Look for the file in the workspace.
    if( fileSpec != null && fileSpec.length() > 0 )
    {
      // Strips only the scheme and keeps the slash. For example, "file:/opt/x.e" becomes
      // "/opt/x.e".
      if( fileSpec.startsWith( "file:/" ) )
        fileSpec = fileSpec.substring( "file:".length() );

      // The DU is returning it as a URL
      IPath path = new Path( fileSpec );

      // TODO there could be a performance penalty here. Looping through
      // spaces, which loops through scripts, which .... could be slow. We'll see.
      loop: for( IOScriptProject osproject : OScriptModelManager.getOScriptModel().getProjects() )
      {
        // The first project, in model order, with any match wins, and within it the first matching
        // file.
        List<IFile> possibles = OclipseUtils.findProjectFilesForLocation( osproject.getEclipseProject(), path );
        if( possibles.size() > 0 )
        {
          // we will take the first possible
          scriptFile = possibles.get( 0 );
          break loop;
        }
      }
    }

    // Hmm, maybe this is a workspace path
    if( scriptFile == null && fileSpec != null )
    {
      // Falls back to mapping the spec as a file-system location under the workspace root.
      Path path = new Path( fileSpec );
      IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
      scriptFile = root.getFileForLocation( path );
    }

    // hmmmm, so....maybe it is in the spool with no visible on the eclipse side
    // let's create a temp file with the contents of what the vm provided
    if( scriptFile == null || !scriptFile.exists() )
    {
      scriptFile = createTempFileForStackFrame( p, vm );
    }

    return scriptFile;
  }

  /**
   * Handle a stack frame for a WebLingo JSP
   * 
   * @param p
   * @param vm
   * @throws CoreException
   */
  private IFile getSourceFileForWeblingoFrame( IProject p, DebugVMWrapper vm ) throws CoreException
  {
    IFile scriptFile;
    scriptFile = getWeblingoFileForStackFrame( p, vm, fSourceRefInfo.getFileSpec() );
    if( scriptFile == null )
    {
      // Create a temp script file from the weblingo code and open it in the
      // Eclipse editor.
      // The user will then have the ability to debug the oscript code.
      OclipsePlugin.logWarning( "The weblingo file could not be found in the project: "
          + fSourceRefInfo.getFileSpec() );
      scriptFile = createTempFileForStackFrame( p, vm );
    }
    return scriptFile;
  }

  /**
   * Create a temporary file for a stack frame from the source provided by the VM.
   * 
   * @param p
   * @param vm
   * @throws CoreException
   */
  private IFile createTempFileForStackFrame( IProject p, DebugVMWrapper vm ) throws CoreException
  {
    String scriptText = vm.getSource( frameID );
    // The name combines the sanitized frame name with the hash of the source text. The same text
    // reuses one file and changed text gets a new one, e.g. "Foo_-42~tmp.e", since the hash may be
    // negative. getName may query the VM.
    String filename = String.format( "%s_%d~tmp.e", FileUtils.toValidFilename( this.getName() ), scriptText.hashCode() ); //$NON-NLS-1$
    IOScriptServer server = OScriptModelManager.getOScriptServer( p );
    IFolder tempFolder = server.getTempFolder();
    IFile tempScript = tempFolder.getFile( filename );
    // An existing file with the same name is returned as is, not rewritten.
    if( !tempScript.exists() )
    {
      tempScript.create( new ByteArrayInputStream( scriptText.getBytes() ),
          IResource.DERIVED | IResource.TEAM_PRIVATE, null );
      File f = new File( tempScript.getLocationURI() );
      // The file on disk is removed when the JVM exits.
      f.deleteOnExit();
    }
    return tempScript;
  }

  private IFile getWeblingoFileForStackFrame( IProject p, DebugVMWrapper vm, String weblingoFileSpec )
  {
    IFile retval = null;
    // Returns the first matching file, or null when there is none.
    List<IFile> iFiles = OclipseUtils.findProjectFilesForLocation( p, new Path( weblingoFileSpec ) );
    if( iFiles.size() > 0 )
      retval = iFiles.get( 0 );

    return retval;
  }

  /**
   * @see IStackFrame#hasVariables()
   */
  public boolean hasVariables() throws DebugException
  {
    return isSuspended();
  }

  /**
   * @see IStackFrame#getVariables()
   */
  public IVariable[] getVariables() throws DebugException
  {
    // Variables exist only while suspended and are reloaded from the VM on every call.
    if( isSuspended() )
    {
      synchronized( fFrameVariables )
      {
        List<IVariable> loaded = loadVariables();
        fFrameVariables.clear();
        fFrameVariables.addAll( loaded );
        IVariable[] variables = new IVariable[fFrameVariables.size()];
        return fFrameVariables.toArray( variables );
      }
    }
    return OScriptVariable.NO_VARIABLES;
  }

  private List<IVariable> loadVariables() throws DebugException
  {
    List<IVariable> variables = new ArrayList<IVariable>();
    DebugVMWrapper vm = getVM();
    try
    {
      boolean showThis = Boolean.valueOf( OclipsePlugin.getWorkspacePref( "variablesShowThis", "true" ) );
      boolean showThreadGlobals = Boolean
          .valueOf( OclipsePlugin.getWorkspacePref( "variablesShowThreadGlobals", "false" ) );
      boolean showArguments = Boolean.valueOf( OclipsePlugin.getWorkspacePref( "variablesShowArguments", "true" ) );
      boolean showLocals = Boolean.valueOf( OclipsePlugin.getWorkspacePref( "variablesShowLocals", "true" ) );

      // Arguments
      FrameVariableTable args = vm.getRemoteVM().getArgs( frameID );

      // Local variables
      FrameVariableTable locals = vm.getRemoteVM().getLocals( frameID );

      // Both tables are required, even if arguments or locals are hidden by preference.
      if( args == null || locals == null )
        throw new DebugException( new Status( IStatus.ERROR, "com.weldero.cside", 0, Messages
            .getString( "Error_getting_stack_frame_arguments_and_or_local_variables" ), null ) ); //$NON-NLS-1$

      // Order in the view: this, thread globals, arguments, then locals. By default all are shown
      // except thread globals.
      if( showThis )
        variables.add( new ThisVariable( getDebugTarget(), Messages.getString( "this" ), vm.getThis( frameID ) ) );

      if( showThreadGlobals )
      {
        Map<String, Long> globals = vm.getRemoteVM().listThreadGlobals();
        for( String global : globals.keySet() )
        {
          variables.add( new ThreadGlobalVariable( getDebugTarget(), global, globals.get( global ) ) );
        }
      }

      if( showArguments )
      {
        // FrameVariableTable indices are 1-based, from 1 to variableCount() inclusive.
        for( int i = 1; i <= args.variableCount(); i++ )
          variables.add( new ArgumentVariable( getDebugTarget(), frameID, i, args.getVariableName( i ),
              args.getVariableValue( i ) ) );
      }

      if( showLocals )
      {
        for( int i = 1; i <= locals.variableCount(); i++ )
          variables.add( new LocalVariable( getDebugTarget(), frameID, i, locals.getVariableName( i ),
              locals.getVariableValue( i ) ) );
      }
      return variables;
    } catch( RemoteException e )
    {
      // Checks the VM's vitality before reporting the remote failure as a DebugException.
      VMRegistry.getInstance().checkVitality( this.getProject() );
      throw createDebugException( e );
    }
  }

  /**
   * Clears any variables maintained by this stack frame. Called when the thread is resumed. Variables are no longer
   * valid.
   */
  public void clearVariables()
  {
    // Runs when the thread resumes, because VM variable handles are then no longer valid.
    synchronized( fFrameVariables )
    {
      fFrameVariables.clear();
    }
  }

  /**
   * @see IStackFrame#getCharStart()
   */
  public int getCharStart() throws DebugException
  {
    // -1 means no character range is known, so the editor uses the line number.
    return -1;
  }

  /**
   * @see IStackFrame#getCharEnd()
   */
  public int getCharEnd() throws DebugException
  {
    return -1;
  }

  /**
   * @see IStackFrame#hasRegisterGroups()
   */
  public boolean hasRegisterGroups() throws DebugException
  {
    return true;
  }

  /**
   * @see IStackFrame#getRegisterGroups()
   */
  public IRegisterGroup[] getRegisterGroups() throws DebugException
  {
    return thread.getRegisters( frameID );
  }

  /**
   * @see IStep#canStepInto()
   */
  public boolean canStepInto()
  {
    // Stepping is offered only on the frame with ID 1, which this class treats as the top frame.
    // Every other frame reports false whatever the thread state.
    return 1 == frameID ? thread.canStepInto() : false;
  }

  /**
   * @see IStep#stepInto()
   */
  public void stepInto() throws DebugException
  {
    thread.stepInto();
  }

  /**
   * @see IStep#canStepOver()
   */
  public boolean canStepOver()
  {
    return 1 == frameID ? thread.canStepOver() : false;
  }

  /**
   * @see IStep#stepOver()
   */
  public void stepOver() throws DebugException
  {
    thread.stepOver();
  }

  /**
   * @see IStep#canStepReturn()
   */
  public boolean canStepReturn()
  {
    return 1 == frameID ? thread.canStepReturn() : false;
  }

  /**
   * @see IStep#stepReturn()
   */
  public void stepReturn() throws DebugException
  {
    thread.stepReturn();
  }

  /**
   * @see IStep#isStepping()
   */
  public boolean isStepping()
  {
    return thread.isStepping();
  }

  /**
   * @see ISuspendResume#canSuspend()
   */
  public boolean canSuspend()
  {
    return thread.canSuspend();
  }

  /**
   * @see ISuspendResume#isSuspended()
   */
  public boolean isSuspended()
  {
    return thread.isSuspended();
  }

  /**
   * @see ISuspendResume#suspend()
   */
  public void suspend() throws DebugException
  {
    thread.suspend();
  }

  /**
   * @see ISuspendResume#canResume()
   */
  public boolean canResume()
  {
    return thread.canResume();
  }

  /**
   * @see ISuspendResume#resume()
   */
  public void resume() throws DebugException
  {
    thread.resume();
  }

  public boolean canTerminate()
  {
    return getDebugTarget().canTerminate();
  }

  public boolean isTerminated()
  {
    return getDebugTarget().isTerminated();
  }

  public void terminate() throws DebugException
  {
    getDebugTarget().terminate();
  }

  /**
   * @see Object#equals(Object)
   */
  public boolean equals( Object obj )
  {
    // Frames are equal when thread, name and frame ID match. getName may query the VM, and any
    // DebugException makes the frames unequal.
    try
    {
      if( !( obj instanceof OScriptStackFrame ) )
        return false;

      OScriptStackFrame temp = (OScriptStackFrame)obj;
      if( temp == null )
        return false;

      IThread t = temp.getThread();
      String name = temp.getName();
      if( t == null || name == null )
        return false;

      if( t.equals( getThread() ) && name.equals( getName() ) && temp.frameID == frameID )
        return true;
    } catch( DebugException e )
    {
    }
    return false;
  }

  /**
   * @see Object#hashCode()
   */
  public int hashCode()
  {
    // May resolve the source file through the VM and the workspace. Falls back to the frame ID
    // when the name cannot be read.
    try
    {
      int hc = 1;
      IFile sourceFile = this.getSourceFile();
      if( sourceFile != null )
      {
        String fullpath = sourceFile.getFullPath().toString();
        hc = 31 * hc + ( fullpath == null ? 0 : fullpath.hashCode() );
      }
      // The source path hash is mixed with the name hash plus the frame ID.
      hc = 31 * hc + getName().hashCode() + frameID;
      return hc;
    } catch( DebugException e )
    {
      return frameID;
    }
  }
}
