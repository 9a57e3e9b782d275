/*
 * Holds a server's modules under the fixed name "Modules", keyed by lower-cased module name so
 * getModule ignores case. addModule also registers each module with the server's content server.
 * The core module is fetched from that content server on first request and cached.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModule;
import com.weldero.oclipse.model.oscript.IOScriptModuleFragment;
import com.weldero.oclipse.model.oscript.IOScriptServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OScriptModuleFragment extends OScriptElement implements IOScriptModuleFragment
{

    public static final String FRAGMENT_NAME = "Modules"; //$NON-NLS-1$
    private Map<String, IOScriptModule> modules = new HashMap<String, IOScriptModule>();
    private IOScriptModule coreModule = null;
    
    public OScriptModuleFragment(IOScriptServer parent)
    {
        HLogger.getLogger().trace("Create OScriptModuleFragment(%s) name = %s",parent,FRAGMENT_NAME);
        this.parent = parent;
        name = FRAGMENT_NAME;
    }

    public void addModule(IOScriptModule module)
    {
        // A module whose name differs from an existing one only in case replaces that earlier
        // entry.
        modules.put(module.getName().toLowerCase(), module);
        parent.getOScriptServer().getContentServer().addModule(module);
    }
    
    public List<IOScriptModule> getModules()
    {
        // Returns a new list; changing it does not affect the map.
        List<IOScriptModule> modules = new ArrayList<IOScriptModule>();        
        modules.addAll(this.modules.values()); // return a copy
        return modules;
    }

    public IOScriptModule getModule(String moduleName)
    {
        return modules.get(moduleName.toLowerCase());
    }

    public IOScriptModule getCoreModule()
    {
        // Only a non-null result is cached; a null is fetched again on the next call.
        if(coreModule ==null)
            coreModule = parent.getOScriptServer().getContentServer().getCoreModule();
        return coreModule;
    }
    
    public boolean hasChildren()
    {
        if(modules.size()!=0)
            return true;
        return false;
    }
    
    public List<IOScriptElement> getChildren()
    {
        List<IOScriptElement> allChildren = new ArrayList<IOScriptElement>();
        allChildren.addAll(modules.values());
        return allChildren;
    }

    @Override
    public String getPathPrefix()
    {
        return "MF"; //$NON-NLS-1$
    }
}
