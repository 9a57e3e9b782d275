/*
 * Callback through which the model reports element changes to registered listeners.
 */
package com.weldero.oclipse.model.oscript;

public interface IOScriptElementListener {

    public void oscriptElementChanged(OScriptElementChangeEvent event);

}
