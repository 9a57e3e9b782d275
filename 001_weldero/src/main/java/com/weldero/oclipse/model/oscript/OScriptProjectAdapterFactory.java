/*
 * Lets Eclipse adapt an OScript server to IProject or IResource by returning the server's Eclipse
 * project.
 */
package com.weldero.oclipse.model.oscript;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;

public class OScriptProjectAdapterFactory implements IAdapterFactory {

  private static Class<?>[] ADAPTERS = new Class[] { IProject.class, IResource.class };

  @Override
  public <T> T getAdapter(Object adaptableObject, Class<T> adapterType) {
    // Any other adapter type or adaptable object yields null, which Eclipse treats as no adapter.
    if ((IProject.class.equals(adapterType) || IResource.class.equals(adapterType)) && adaptableObject instanceof IOScriptServer) {
      return adapterType.cast(((IOScriptServer) adaptableObject).getEclipseProject());
    }

    return null;
  }

  @Override
  public Class<?>[] getAdapterList() {
    return ADAPTERS;
  }

}
