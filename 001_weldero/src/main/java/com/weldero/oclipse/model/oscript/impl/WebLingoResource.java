/*
 * Model element for a WebLingo file belonging to an OScript module: it takes its name from the
 * file, has the module as parent, and uses path prefix "W".
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IWebLingoResource;

import org.eclipse.core.resources.IFile;

public class WebLingoResource extends OScriptElement implements IWebLingoResource
{
	private IFile webLingoFile;
	
	public WebLingoResource(IOScriptModule module, IFile webLingoFile)
	{
		this.webLingoFile = webLingoFile;
		this.name = webLingoFile.getName();
		parent = module;
	}

	@Override
	public String getPathPrefix() {
		return "W";
	}

	
}
