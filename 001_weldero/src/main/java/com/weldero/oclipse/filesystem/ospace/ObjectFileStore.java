package com.weldero.oclipse.filesystem.ospace;

import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oscript.ObjectID;

import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class ObjectFileStore represents an OSpace object, e.g.,
 * 
 *     /livelinkX/samplespace/1234
 */
public class ObjectFileStore extends AbstractFileStore
{
    ObjectFileStore( IPath path ) throws CoreException {
        if( path.segmentCount() != 3 ) {
            throw new IllegalArgumentException( "Invalid path: " + path );
        }

        setProjectFromPath( path );
        fName = path.lastSegment();
        fPath = path;
	}

	@Override
	public String[] childNames( int options,
                                IProgressMonitor monitor ) throws CoreException
    {
         // Look up the FileTreeCache to find the children names for the
		 // object represented by this IFileStore.
        FileTreeCache.Node thisNode = getFileTreeCacheNode( this );
        if( thisNode == null ) {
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
        FileTreeCache.Node cachedNode = getFileTreeCacheNode( this );

		if (cachedNode != null)
        {
            info.setDirectory( true );
            info.setExists( true );
		}

		return info;
	}

	@Override
	public IFileStore mkdir( int options,
                             IProgressMonitor monitor ) throws CoreException
    {
		if( !objectExistsInModel() )
        {
            throw new OclipseCoreException(
                "The requested OSpace object was not found in the OSpace model." );
		}

        FileTreeCache.Node cachedParentNode = getFileTreeCacheNode( getOFSParent() );

		if (cachedParentNode == null) {
			throw new OclipseCoreException(
                "Parent folder '" + getOFSParent().getName() + "' does not exist.", null);
		}

		cachedParentNode.addChild( fName );

		return this;
	}

	// Determine if the OSpace object represented by this object's path/name
	// exists in the OSpace model.
	private boolean objectExistsInModel() {
        IOScriptServer server = OScriptModelManager.getOScriptServer( fLLproject );
        IOSpaceObject osObject = server.getOSpaceObject( new ObjectID( fName ) );

        return( osObject != null );
	}
}
