/*
 * Renders an object reference as the referenced object's fully qualified name. The object is
 * looked up by the value's string when toString runs, not when the reference is built.
 */
package com.weldero.oscript.export.values;

import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oscript.ObjectLookup;
import com.weldero.oscript.export.ExportUtils;

import org.eclipse.core.runtime.CoreException;

/**
 * Represents a reference to an object, which is rendered as a fully qualified name of the object.
 */
public class ExportObjRef extends ExportValue {
	private ObjectLookup lookup;
	public ExportObjRef(IOScriptValue value, ObjectLookup lookup) {
		super(value);
		this.lookup = lookup;
	}
	public ExportObjRef(IOScriptValue value) {
		// If no lookup is supplied, a lookup is built on the value's own OScript server.
		this(value, new ObjectLookup(value.getOScriptServer()));
	}
	public String toString() {
    	IOSpaceObject object;
		try {
			object = lookup.find(value.getValueString());
		} catch (CoreException e) {
			throw new Error("Object lookup failed for object id " + value);
		}
		String fqon = ExportUtils.getFullyQualifiedObjectName(object);
		// The last segment is the object's own name and is never quoted. Only the container
		// segments before it are checked.
		String[] nameParts = fqon.split("::");
		for(int i = 0; i < nameParts.length - 1; i++) {
			// A segment is quoted only if it is not a parseable identifier, does not start with
			// "&" and does not contain "//". Such segments are passed through unchanged.
			if(!ExportUtils.isParseableIdentifier(nameParts[i])
			&& !nameParts[i].startsWith("&")
			&& !nameParts[i].contains("//")){
				nameParts[i] = ExportUtils.quoteName(nameParts[i]);
			}
		}
		return String.join("::", nameParts);
	}
}
