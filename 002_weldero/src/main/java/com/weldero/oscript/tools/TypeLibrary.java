/*
 * Contract for fetching and storing object-reference instance types by model name.
 */
package com.weldero.oscript.tools;

import com.weldero.oscript.tools.types.KOSTypeObjRefInstance;

public interface TypeLibrary {
	KOSTypeObjRefInstance getModel(String string);

	void addModel(String name, KOSTypeObjRefInstance typ);
}
