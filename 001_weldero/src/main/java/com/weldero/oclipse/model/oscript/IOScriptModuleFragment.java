/*
 * Project fragment holding modules that are looked up by name, with separate access to the core
 * module.
 */
package com.weldero.oclipse.model.oscript;

import java.util.List;

public interface IOScriptModuleFragment extends IOScriptProjectFragment {

    void addModule(IOScriptModule module);

    IOScriptModule getModule(String moduleName);

    List<IOScriptModule> getModules();

    IOScriptModule getCoreModule();
}
