package com.weldero.oclipse.filesystem.ospace;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileInfo;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class RootOSpaceFileStore represents an project's root-level OSpace folder.
 */
public class RootOSpaceFileStore extends AbstractFileStore
{
    public static final String OFS_ROOT_NAME = "OFS_ROOT";

    /**
     * Constructs a new RootOSpaceFileStore instance.  A path with a single
     * segment, the project name, is expected.
     * 
     * @throws CoreException if the natures of the project cannot be read.
     */
    RootOSpaceFileStore(IPath path) throws CoreException {
        
        if (path.segmentCount() != 1)
            throw new IllegalArgumentException("Invalid path: " + path);

        setProjectFromPath(path);

        fName = OFS_ROOT_NAME;
        fPath = path;
    }

    @Override
    public IFileStore getParent() { return null; }

    @Override
    public String[] childNames( int options,
                                IProgressMonitor monitor ) throws CoreException
    {
        return getFileTreeCacheNode( this ).getChildNames();
    }

    @Override
    public IFileStore mkdir( int options,
                             IProgressMonitor monitor ) throws CoreException
    {
        // Don't allow users to alter the root-level OSpace folder.

        return this;
    }
    
    @Override
    public IFileInfo fetchInfo( int options,
                                IProgressMonitor monitor ) throws CoreException
    {
        FileInfo info = new FileInfo( fName );
        info.setDirectory( true );
        info.setExists( true );
        info.setLength( 0 );
        info.setAttribute( EFS.ATTRIBUTE_READ_ONLY, false );

        return info;
    }
}
