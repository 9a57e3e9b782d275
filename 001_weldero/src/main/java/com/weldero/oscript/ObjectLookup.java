package com.weldero.oscript;

import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OScriptServer;

import org.eclipse.core.runtime.CoreException;

public class ObjectLookup {

	OScriptServer server;
	
	public ObjectLookup(IOScriptServer server) {
		// Only OScriptServer instances work; any other IOScriptServer throws ClassCastException
		// here.
		this.server = (OScriptServer) server;
	}

	/**
	 * Returns the object with the given hex object id,
	 * as supplied by the element factory.
	 */
	public IOSpaceObject find(String hexObjectID)throws CoreException{
		ObjectID objectID;
		IOSpaceObject object;
		OScriptElementFactory elementFactory;

		// object at hand
		objectID = new ObjectID(hexObjectID);

		// look up via the element factory
		elementFactory = OScriptElementFactory.getInstance();
		object = elementFactory.getOSpaceObject(server, objectID);

		return object;
	}


}
