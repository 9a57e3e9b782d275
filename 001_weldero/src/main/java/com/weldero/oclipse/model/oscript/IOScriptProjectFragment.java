/*
 * Marker subtype of IOScriptElement that adds no methods; the module and resource fragments extend
 * it.
 */
package com.weldero.oclipse.model.oscript;

public interface IOScriptProjectFragment extends IOScriptElement {
}
