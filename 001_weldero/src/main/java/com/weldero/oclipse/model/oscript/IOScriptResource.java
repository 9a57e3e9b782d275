/*
 * Model element backed by an Eclipse workspace resource, returned by getResource.
 */
package com.weldero.oclipse.model.oscript;

import org.eclipse.core.resources.IResource;

public interface IOScriptResource extends IOScriptElement {

    IResource getResource();

}
