/*
 * Serializable record describing one OSpace, returned by OScriptVM.openOSpace and getOSpace; its
 * public fields are set once by the constructor, and most of them have getters.
 */
package com.weldero.oscript;

import java.io.Serializable;

public class OSpaceDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String fName;
	public int fGlobalID;
	public long fRootObjectID;
	public String fFileSpec;
	public String [] fObjectNames;
	public long [] fObjectIDs;
	public String [] fRequiredOSpaces;
	public boolean fReadOnly;

	public OSpaceDTO(String name, int globalID, long rootObjectID, String fileSpec, String [] objectNames, long [] objectIDs, String [] requiredOSpaces, boolean readOnly) {
		// The name is lowercased, so getName and toString never return the original case; a null
		// name throws NullPointerException here.
		fName = name.toLowerCase();
		fGlobalID = globalID;
		fRootObjectID = rootObjectID;
		fFileSpec = fileSpec;
		// Arrays are stored by reference and the getters return them as is, so a caller's changes
		// show through every holder of this object.
		fObjectNames = objectNames;
		fObjectIDs = objectIDs;
		fRequiredOSpaces = requiredOSpaces;
		fReadOnly = readOnly;
	}
	
	public String toString() {
		return fName;
	}
	
	public String getName() {
		return fName;
	}
	
	public int getGlobalID() {
		return fGlobalID;
	}
	
	public long getRootObjectID() {
		return fRootObjectID;
	}
	
	public String [] getObjectNames() {
		return fObjectNames;
	}
	
	public long [] getObjectIDs() {
		return fObjectIDs;
	}
	
	public String [] getRequiredOSpaces() {
		return fRequiredOSpaces;
	}
	
	public boolean isReadOnly() {
		return fReadOnly;
	}
}
