/*
 * Holds one installed module's name, version string, ospace names and module path, as read by
 * ModuleManager; there are no setters, and toString yields just the name.
 */
package com.weldero.oclipse.livelink;

import java.util.List;

public class ModuleInfo
{

    private String fName;
    private String fVersionString;
    private List<String> fOspaces;
    private String fModulePath;

    public ModuleInfo(String moduleName, String versionString, List<String> ospaces, String modulePath)
    {
        fName = moduleName;
        fVersionString = versionString;
        fOspaces = ospaces;
        fModulePath = modulePath;
    }

    @Override
    public String toString()
    {
        return fName;
    }
    
    public String getName()
    {
        return fName;
    }

    public String getVersionString()
    {
        return fVersionString;
    }

    /**
     * Returns the list that was passed to the constructor, not a copy.
     */
    public List<String> getOSpaces()
    {
        return fOspaces;
    }

    public String getModulePath()
    {
        return fModulePath;
    }

}
