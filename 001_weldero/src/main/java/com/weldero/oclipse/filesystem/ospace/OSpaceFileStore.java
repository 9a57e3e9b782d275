package com.weldero.oclipse.filesystem.ospace;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.OScriptModelManager;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class OSpaceFileStore represents an OSpace name, e.g., 
 * 
 *     /livelinkX/samplespace
 */
public class OSpaceFileStore extends AbstractFileStore
{
    OSpaceFileStore(IPath path) throws CoreException {
        if (path.segmentCount() != 2) {
            throw new IllegalArgumentException("Invalid path: " + path);
        }

        setProjectFromPath(path);
        
        fName  = path.lastSegment();
        fPath = path;
    }

    @Override
    public String[] childNames( int options,
                                IProgressMonitor monitor ) throws CoreException
    {
        // Look up the FileTreeCache to find the children names for the
        // OSpace represented by this IFileStore.
        FileTreeCache.Node thisNode = getFileTreeCacheNode( this );
        if( thisNode == null )
        {
            return new String[0];
        }
        return thisNode.getChildNames();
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
        
        FileTreeCache.Node cachedOSpaceNode = getFileTreeCacheNode( this );
        if( cachedOSpaceNode != null )
        {
            info.setDirectory( true );
            info.setExists( true );
            info.setLength( 0 );
            info.setAttribute( EFS.ATTRIBUTE_READ_ONLY, false );
        }

        return info;

    }

    @Override
    public IFileStore mkdir( int options,
                             IProgressMonitor monitor ) throws CoreException
    {
        if (!ospaceExistsInModel()) {
            throw new OclipseCoreException(
                "The requested OSpace was not found in the OSpace model.", null);
        }

        // Register this OSpace under the root-level folder.
        getFileTreeCacheNode( getOFSParent() ).addChild( fName );
        return this;
    }


    // Determine if the OSpace represented by this object's path/name exists in
    //the OSpace model.
    private boolean ospaceExistsInModel() {
        IOScriptServer server = OScriptModelManager.getOScriptModel()
                                                .getServer(fLLproject);

        return (server.getOSpace(fName) != null);
    }
}
