/*
 * Connects the ospace URI scheme to the store classes: getStore turns a URI's path into a store
 * through the factory, and getRootURI builds the URI of a project's top-level store. Names are
 * compared without regard to case, matching the case-insensitive FileTreeCache lookups.
 */
package com.weldero.oclipse.filesystem.ospace;

import com.weldero.oclipse.OclipsePlugin;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.provider.FileSystem;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Class OSpaceFileSystem provides the file system for the "ospace" URI scheme.
 */
public final class OSpaceFileSystem extends FileSystem
{
    public static final String SCHEME = "ospace";

    /**
     * Returns a URI of the form: ospace:/<projectName>
     * 
     * @param project is an Eclipse IProject.
     * @return A URI pointing to <code>project</code>'s root level OSpace folder.
     */
    public static URI getRootURI(IProject project) {
        URI retval;
        try {
            // A project named Demo gives ospace:/Demo, a one-segment path that the factory turns
            // into a RootOSpaceFileStore.
            retval = new URI(SCHEME, null, "/" + project.getName(), null);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }

        return retval;
    }

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.core.filesystem.IFileSystem#getStore(java.net.URI)
	 */
	@Override
	public IFileStore getStore(URI uri)
    {
        IFileStore store;
        // Any store that can't be built, such as a wrong scheme, a bad segment count or a project
        // without the nature, yields a null-file-system store instead of an exception; only a
        // CoreException is logged.
        try {
            store = internalGetStore(uri);
        }
		catch (CoreException e) {
            OclipsePlugin.log(e);
            store = EFS.getNullFileSystem().getStore(uri);
        }
        catch (IllegalArgumentException e) {
            store = EFS.getNullFileSystem().getStore(uri);
        }

        return store;
	}

	@Override
	public boolean canDelete() { return true; }

	@Override
	public boolean canWrite() { return true; }

	@Override
	public boolean isCaseSensitive() { return false; }
	
    private static IFileStore internalGetStore(URI uri)
        throws CoreException, IllegalArgumentException
    {
		if (SCHEME.equals(uri.getScheme())) {
			// The scheme-specific part holds the path, e.g. /Demo/space from ospace:/Demo/space,
			// giving two segments.
			IPath path = Path.fromPortableString(uri.getSchemeSpecificPart());
            IFileStore store = OSpaceFileStoreFactory.create(path);

            return store;
		}
		
        throw new IllegalArgumentException("Invalid OSpace File System URI: " + uri);
    }
}
