/*
 * Base of every script value: each reports whether it counts as true in a condition, and its type
 * name.
 */
package com.weldero.oscript.kosvalue;

public abstract class KOSValue
{
	public abstract boolean truthy();
	public abstract String getTypeName();
}
