/*
 * Marker subtype of IOScriptElement that declares no members.
 */
package com.weldero.oclipse.model.oscript;

public interface IWebLingoResource extends IOScriptElement {
}
