package com.weldero.oscript.tools;

import com.weldero.oscript.tools.types.KOSType;

/** A list of attributes and methods an object has.
 * 
 */
public interface ObjectModel {
	/**
	 * hasFeature tells whether the object has the named attribute or method; getSignature gives
	 * its type.
	 */
	boolean hasFeature(String name);
	KOSType getSignature(String name);
}
