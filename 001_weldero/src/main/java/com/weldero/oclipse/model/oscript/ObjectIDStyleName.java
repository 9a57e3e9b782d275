/*
 * Names an object by its local ID within its OSpace's package; getIDString writes 255 as &0000ff,
 * padding to six hex digits while longer IDs keep every digit.
 */
package com.weldero.oclipse.model.oscript;

import com.weldero.oscript.ObjectID;

public class ObjectIDStyleName extends ObjectName {
	public static String getIDString(ObjectID id) {
		return String.format("&%06x", id.getLocalObjectID());
	}

	public ObjectIDStyleName(IOSpace ospace, ObjectID id) {
		super(ospace.getPackage().getFullPackageName(), getIDString(id));
	}

	@Override
	public String getParseableName() {
		// Don't quote these.
		return name;
	}
}
