/*
 * Chooses the store class from the number of path segments, one to four, and throws
 * IllegalArgumentException for any other count, including an empty path; each constructor checks
 * the count again.
 */
package com.weldero.oclipse.filesystem.ospace;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * 
 * Factory class to replace the multitude of inaccessible
 * AbstractFileStore subclass constructors.
 *
 */
public class OSpaceFileStoreFactory
{
    public static AbstractFileStore create(IPath path) throws CoreException {
        AbstractFileStore store;
        // For example /proj/space/1234/main has four segments and becomes a ScriptFileStore.
        switch (path.segmentCount()) {
            case 1 :
                store = new RootOSpaceFileStore(path);
                break;

            case 2 :
                store = new OSpaceFileStore(path);
                break;

            case 3 :
                store = new ObjectFileStore(path);
                break;

            case 4 :
                store = new ScriptFileStore(path);
                break;

            default :
                throw new IllegalArgumentException("Invalid OSpaceFileStore path: " + path);
        }

        return store;
    }
}
