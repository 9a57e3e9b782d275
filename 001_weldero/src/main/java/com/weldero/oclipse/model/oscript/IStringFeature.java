/*
 * A feature whose display string callers can set.
 */
package com.weldero.oclipse.model.oscript;

public interface IStringFeature extends IFeature {

	public void setDisplayString(String displayString);
}
