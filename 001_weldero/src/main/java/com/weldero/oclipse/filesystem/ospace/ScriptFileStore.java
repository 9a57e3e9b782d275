package com.weldero.oclipse.filesystem.ospace;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.FeatureType;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oscript.ObjectID;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class ScriptFileStore represents an OSpace script, e.g.,
 * 
 *     /livelinkX/samplespace/1234/inefficient_script
 */
public class ScriptFileStore extends AbstractFileStore
{
    private static final String [] EMPTY_STRING_ARRAY = new String[0];

    ScriptFileStore( IPath path ) throws CoreException {
        if( path.segmentCount() != 4 ) {
            throw new IllegalArgumentException( "Invalid path: " + path );
        }

        setProjectFromPath( path );
        fName = path.lastSegment();
        fPath = path;

    }

    @Override
    public String[] childNames( int options, IProgressMonitor monitor )
            throws CoreException
    {
        return EMPTY_STRING_ARRAY;
    }

    @Override    
    public IFileInfo fetchInfo( int options,
                                IProgressMonitor monitor ) throws CoreException
    {
        // Retrieves information about this file. Implementations can decide what
        // attributes are relevant and return them in a FileInfo object.
        //
        // This method should always return a non-null value; if the file does not
        // exist it should return a FileInfo where IFileInfo.exists() returns
        // false.
        FileInfo info = new FileInfo( fName );
        FileTreeCache.Node cachedScriptNode = getFileTreeCacheNode( this );
        if( cachedScriptNode != null )
        {
            info.setDirectory( false );
            info.setExists( true );

            IScriptFeature scriptFeature = getScriptFeature();
            if( scriptFeature != null ) {
                try {
                    boolean readOnly =
                        scriptFeature.getParentObject().getOSpace().isReadOnly();
                    info.setAttribute( EFS.ATTRIBUTE_READ_ONLY, readOnly );
                }
                catch( RuntimeException e ) {
                    // Recoverable, but if it happens then something is wrong.
                    OclipsePlugin.log( e );
                }
            }
         }

        return info;
     }

     @Override    
     public OutputStream openOutputStream( int options,
                                           IProgressMonitor monitor ) throws CoreException
     {
        FileTreeCache.Node cachedParentNode = getFileTreeCacheNode( getOFSParent() );
        if( cachedParentNode == null ) {
            throw new OclipseCoreException( "The parent folder does not exist in the OFS" );
         }

        OutputStream ostream;
        FileTreeCache.Node cachedNode = getFileTreeCacheNode( this );
        if( cachedNode == null ) {
            if( getScriptFeature() == null ) {
                throw new OclipseCoreException( "The script does not exist in the VM" );
            }

            // The script exists in the VM but is not cached yet.
            cachedParentNode.addChild( fName );

            ostream = new ByteArrayOutputStream();
        }
        else {
            ostream = new ScriptToVmOutputStream();
        }

        return ostream;
     }


    /**
     * Returns a InputStream for reading the contents of this file.
     * 
     * @return the input stream
     * @throws OclipseCoreException if the script cannot be found.
     */
	@Override
	public InputStream openInputStream( int options,
                                        IProgressMonitor monitor )
         throws CoreException
    {
        IScriptFeature script = getScriptFeature();
        if( script == null ) {
            throw new OclipseCoreException(
                    "Could not access the specified script." );
        }

        String scriptSource = script.getValue();

        InputStream retval = new BufferedInputStream(
            new ByteArrayInputStream( scriptSource.getBytes() ) );

        return retval;
    }

    IScriptFeature getScriptFeature() {
        IFeature feature = null;

        IOScriptServer server = OScriptModelManager.getOScriptServer( fLLproject );
        IOSpaceObject object = server.getOSpaceObject( getObjectID() );
        if( object != null ) {
            feature = object.getFeature( fName );

            if( !(feature instanceof IScriptFeature) ) {
                feature = null;
            }
         }

        return (IScriptFeature) feature;
    }

    // The parent store's name is the object ID.
    private ObjectID getObjectID() throws NumberFormatException {
        String id = getParent().getName();
        return new ObjectID( id );
    }


    // Not flushed, closed, etc. until we get a call to close.
    private class ScriptToVmOutputStream extends ByteArrayOutputStream
    {
        @Override
        public void close() throws IOException {
            super.close();

            IScriptFeature script = getScriptFeature();
            String scriptContents = toString();
            boolean updateModel = false;

            // Report the failure to the user and the error log.
            if( script == null ) {
                 OclipsePlugin.showErrorDialog(
                    "Could not save the script feature.  See the error log for details." );
                OclipsePlugin.logError("Could not save the script feature.",
                    new IllegalStateException( "Could not retrieve the script feature for " +
                    "'" + fName + "'." ) );
            }
            else {
                if( script.getFeatureType() == FeatureType.Inherited ) {
                    updateModel = true;
                }
                
                // Normalize line endings to \n.
                //
                // Unix uses \n and Mac OS up to version 9 uses \r.
                if( scriptContents.indexOf( '\r' ) >= 0 )
                {
                    scriptContents = scriptContents.replaceAll( "\\r\\n", "\n" );
                
                    // On a second pass, replace any dangling \r.
                    if (scriptContents.indexOf('\r') >= 0) {
                        scriptContents = scriptContents.replaceAll( "\\r", "\n" );
                        }
                    }

                script.setValue( scriptContents );

                if( updateModel ) {
                    // If the script was originally inherited, then fire a change
                    // event to ensure that the new feature is reflected in the model.
                    OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
                        new OScriptElementChangeEvent( script.getParentObject(),
                                                       script,
                                                       OScriptElementChangeEvent.ELEMENT_CHANGED ) );
                }
            }
        }
    }
    
}
