/*
 * Project fragment holding a list of OScript resources, which can be added and listed.
 */
package com.weldero.oclipse.model.oscript;

import java.util.List;

public interface IOScriptResourceFragment extends IOScriptProjectFragment {

    public void addOScriptResource(IOScriptResource resource);

    public List<IOScriptResource> getOScriptResources();
}
