/*
 * Answers action enablement tests on ospace objects. 'readonly' compares the value with the
 * read-only flag of the owning ospace, 'rootobject' compares it with the object's own root flag,
 * and other names or targets give false.
 */
package com.weldero.oclipse.ui.model;

import com.weldero.oclipse.model.oscript.IOSpace;
import com.weldero.oclipse.model.oscript.IOSpaceObject;

import org.eclipse.ui.IActionFilter;

public class OSpaceObjectActionFilter implements IActionFilter {

	public OSpaceObjectActionFilter() {
		super();
	}

	public boolean testAttribute(Object target, String name, String value) {
		boolean enable = false;

		if (target instanceof IOSpaceObject){
			IOSpaceObject ospaceObject = (IOSpaceObject)target;
			IOSpace ospace = ospaceObject.getOSpace();

			if (name.equals("readonly")){
				// Only "true", in any letter case, parses as true, so a null value matches a
				// writable ospace.
				enable = Boolean.valueOf(value).booleanValue() == ospace.isReadOnly();
			}
			else if (name.equals("rootobject")){
				enable = Boolean.valueOf(value).booleanValue() == ospaceObject.isRootObject();
			}
		}

		return enable;
	}

}
