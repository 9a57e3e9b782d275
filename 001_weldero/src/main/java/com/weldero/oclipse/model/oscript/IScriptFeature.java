/*
 * Marker subtype of IFeature that adds no members of its own.
 */
package com.weldero.oclipse.model.oscript;

public interface IScriptFeature extends IFeature {

}
