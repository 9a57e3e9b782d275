/*
 * Base for the stores of the ospace file system, where a path's segment count gives its level:
 * project root, OSpace, object, then script. getChild and getOFSParent add or drop one segment and
 * ask OSpaceFileStoreFactory for a new store. Each concrete constructor calls setProjectFromPath
 * and sets fName and fPath, and every method here reads them.
 */
package com.weldero.oclipse.filesystem.ospace;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileStore;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Class AbstractFileStore provides a thin layer between FileStore and the
 * individual concrete file-system classes.
 */
public abstract class AbstractFileStore extends FileStore
{
    /**
     * Full path starting with the project name, e.g. /proj/space/1234; its segment count decides
     * which store class the factory builds.
     */
    protected IPath fPath;
    protected String fName;
    protected IProject fLLproject;

    @Override
    public String getName() { return fName; }

    @Override
    public IFileStore getChild( String name )
    {
        IPath path = fPath;
        try {
            // Adding one segment moves one level down, e.g. /proj/space plus "1234" gives an
            // ObjectFileStore; past four segments the factory throws IllegalArgumentException,
            // which is not caught here.
            path = path.append( name );
            AbstractFileStore store = OSpaceFileStoreFactory.create( path );
            return store;
        }
        catch( CoreException e ) {
            // Probably a bogus child path was specified.
            throw new RuntimeException( e );
        }
    }

    @Override
    public IFileStore getParent() { return getOFSParent(); }

    @Override
    public void delete( int options, IProgressMonitor monitor ) throws CoreException {
        super.delete( options, monitor );
    }

    @Override
    public InputStream openInputStream( int options,
                                        IProgressMonitor monitor ) throws CoreException
    {
        return null;
    }

    @Override
    public URI toURI() {
        try {
            return new URI( OSpaceFileSystem.SCHEME,
                            null,
                            fPath.makeAbsolute().toString(),
                            null );
        }
        catch( URISyntaxException e ) {
            // Should never happen.
            throw new RuntimeException( e );
        }
    }


    protected AbstractFileStore getOFSParent() {
        IPath parentPath = fPath;
        try {
            // Dropping the last segment turns /proj/space/1234 into /proj/space; the root store
            // overrides getParent to return null, since a zero-segment path would make the factory
            // throw.
            parentPath = fPath.removeLastSegments( 1 );
            AbstractFileStore store = OSpaceFileStoreFactory.create( parentPath );
            return store;
        }
        catch( CoreException e ) {
            // This should never happen since we wouldn't construct an OSpaceFileStore
            // with a bad path.
            throw new RuntimeException( e );
        }
    }

    protected void setProjectFromPath( IPath path ) throws CoreException {
        final String projectName = path.segment( 0 );
        IProject project = ResourcesPlugin.getWorkspace()
                                          .getRoot()
                                          .getProject( projectName );

        // The short-circuit means hasNature is only asked of an existing project; a missing
        // project or one without the nature ends in IllegalArgumentException.
        if( project.exists() &&
            project.hasNature(
                "com.weldero.cside.livelinkNature" ) )
        {
            fLLproject = project;
        }
        else {
            throw new IllegalArgumentException(
                "Invalid Content Server project: " + projectName );
        }
    }

    /**
     * Returns the file-tree cache Node that corresponds to <code>store</code>.
     */
    protected FileTreeCache.Node getFileTreeCacheNode( AbstractFileStore store ) {
         // Strip the leading project segment.
        IPath pathWithoutProjectPrefix = store.fPath.removeFirstSegments( 1 );
        // Cache paths leave out the project, so /proj/space/1234 is looked up as space/1234; null
        // means the node is not cached.
        return FileTreeCache.getInstance( fLLproject ).
                             getNodeByPath( pathWithoutProjectPrefix );
    }
}
