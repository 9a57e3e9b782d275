/*
 * Serializable record for one OSpace object, as returned by the OScriptVM object creation and
 * listing calls.
 */
package com.weldero.oscript;

import java.io.Serializable;

public class OSpaceObjectDTO implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String fName;
	public long fObjectID;
	public long fParentID;
	public boolean fHasChildren;
	public boolean fTemp;
	public boolean fOrphan;

	public OSpaceObjectDTO(String name, long objectID, long parentID, boolean hasChildren, boolean temp, boolean orphan) {
		fName = name;
		fObjectID = objectID;
		fParentID = parentID;
		fHasChildren = hasChildren;
		fTemp = temp;
		fOrphan = orphan;
	}
	
	@Override
	public String toString() {
		// The ID prints in decimal, so name Foo with ID 26 gives Foo=[26], unlike
		// ObjectID.toString, which uses hex.
		return fName + "=[" + fObjectID + "]";
	}
}
