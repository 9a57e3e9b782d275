/*
 * Minimal type whose only behaviour is reporting the name it was given.
 */
package com.weldero.oscript.tools.types;

public class GenericKOSType extends KOSType {

	private String name;

	public GenericKOSType(String name) {
		this.name = name;
	}
	
	@Override
	public String getName() {
		return name;
	}

}
