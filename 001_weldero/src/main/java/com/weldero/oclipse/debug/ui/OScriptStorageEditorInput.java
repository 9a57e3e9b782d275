/*
 * Lets an editor open an OScriptStorage. The name, the tooltip and the icon all come from the
 * storage's name, and the workbench editor registry picks the icon for that name. The input claims
 * to exist and has no persistable, so it is not restored in a later session.
 */
package com.weldero.oclipse.debug.ui;

import org.eclipse.core.resources.IStorage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.PlatformUI;

import com.weldero.oclipse.debug.OScriptStorage;

/**
 * Editor input over an OScriptStorage, the in-memory source of a stack frame that has no file.
 */
public class OScriptStorageEditorInput implements IStorageEditorInput
{
  private final OScriptStorage fStorage;

  public OScriptStorageEditorInput( OScriptStorage storage )
  {
    fStorage = storage;
  }

  public IStorage getStorage()
  {
    return fStorage;
  }

  public boolean exists()
  {
    return true;
  }

  public ImageDescriptor getImageDescriptor()
  {
    return PlatformUI.getWorkbench().getEditorRegistry().getImageDescriptor( fStorage.getName() );
  }

  public String getName()
  {
    return fStorage.getName();
  }

  public IPersistableElement getPersistable()
  {
    return null;
  }

  public String getToolTipText()
  {
    return fStorage.getName();
  }

  /**
   * Offers no adapters; every request gets null.
   */
  public <T> T getAdapter( Class<T> adapter )
  {
    return null;
  }

}
