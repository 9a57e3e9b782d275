/*
 * Wraps a name and source text as a read-only, in-memory storage with no workspace path, so the
 * text can be shown without a backing file.
 */
package com.weldero.oclipse.debug;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public final class OScriptStorage implements IStorage
{
  private final String fName;
  private final String fSource;

  OScriptStorage( String name, String source )
  {
    fName = name;
    fSource = source;
  }

  public InputStream getContents() throws CoreException
  {
    // Each call builds a fresh stream from the platform default charset's encoding of the text.
    return new ByteArrayInputStream( fSource.getBytes() );
  }

  public IPath getFullPath()
  {
    return null;
  }

  public String getName()
  {
    return fName;
  }

  public boolean isReadOnly()
  {
    return true;
  }

  public <T> T getAdapter( Class<T> adapter )
  {
    return Platform.getAdapterManager().getAdapter( this, adapter );
  }

  public boolean equals( Object o )
  {
    boolean ret = false;
    // Only the source text is compared, so storages with different names but identical text are
    // equal, matching hashCode.
    if( o instanceof OScriptStorage )
      ret = fSource.equals( ( (OScriptStorage)o ).fSource );

    return ret;
  }

  public int hashCode()
  {
    return fSource.hashCode();
  }
}
