/*
 * Keeps one catalog of installed modules per project, built on first request by running a compiled
 * script in the project's OScript VM. getInstance creates and caches each manager in a shared
 * static map under that map's lock. A VM registry listener drops the cached entry when the
 * project's VM is removed, so the next call reloads. Loading turns the script's nested list result
 * into ModuleInfo objects and a lowercase ospace-to-module map. The path helpers join the
 * project's OT home location, a module path and an ospace name into directory and file locations.
 */
package com.weldero.oclipse.livelink;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.LivelinkProjectProperties;
import com.weldero.oclipse.OclipseCoreException;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.OclipseUtils;
import com.weldero.oclipse.PluginScriptUtil;
import com.weldero.oclipse.vm.NoVMException;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ModuleManager
{

    /**
     * After class initialization, every read or write of this map happens while holding the map's
     * own monitor.
     */
    private static Map<IProject, ModuleManager> sModuleManagers;

    static
    {
        sModuleManagers = new HashMap<IProject, ModuleManager>();
        VMRegistry vmReg = VMRegistry.getInstance();
        // Only removal matters here, because dropping the entry makes the next getInstance rebuild
        // the catalog against whatever VM is registered at that time.
        vmReg.addVMRegistrationListener(new VMRegistry.VMRegistrationListener()
        {
            public void vmRegistered(IOScriptVM vm, IProject project)
            {
            }

            public void vmStarted(IOScriptVM vm, IProject project)
            {
            }

            public void vmRemoved(IProject project)
            {
                synchronized (sModuleManagers)
                {
                    sModuleManagers.remove(project);
                }
            }

        }, null);
    }

    public static ModuleManager getInstance(IProject project)
    {
        ModuleManager moduleManager = null;

        // Lookup and creation share one lock, so concurrent callers for the same project get the
        // same instance. The script load runs inside this lock, so callers for other projects wait
        // until it finishes.
        synchronized (sModuleManagers)
        {
            moduleManager = sModuleManagers.get(project);

            if (moduleManager == null)
            {
                try
                {
                    LivelinkProjectProperties props =
                        LivelinkProjectProperties.getInstance(project);
                    moduleManager = new ModuleManager(project, props);
                    sModuleManagers.put(project, moduleManager);
                }
                catch (CoreException e)
                {
                    // Checked failures are rethrown unchecked and nothing is cached, so a later
                    // call tries the load again.
                    throw new RuntimeException(e);
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
        return moduleManager;
    }

    private LivelinkProjectProperties fProperties;

    private List<ModuleInfo> fInstalledModules;

    /**
     * Keys are lowercased ospace names, and each value is the module that listed that name.
     */
    private Map<String, ModuleInfo> fModuleOSpaces;

    private ModuleManager(IProject project, LivelinkProjectProperties props)
        throws IOException, OclipseCoreException
    {
        fProperties = props;
        fModuleOSpaces = new HashMap<String, ModuleInfo>(211);
        loadModuleInfo(project);
    }

    /**
     * Expects the script result to be a list of four-element lists ordered name, version, ospace
     * list, path. Each VM handle it obtains is queued in kosValuesToDelete, and all of them are
     * freed in one deleteValues call after the loop.
     */
    private void loadModuleInfo(IProject project) throws IOException, OclipseCoreException
    {
        String moduleName;
        List<Long> kosValuesToDelete = new ArrayList<Long>();

        IOScriptVM vm = VMRegistry.getInstance().getVM(project);
        // A VM must already be registered for the project; the exception leaves the constructor,
        // so no manager is cached.
        if (vm == null)
        {
            throw new NoVMException();
        }

        long scriptPtr =
            PluginScriptUtil.getCompiledScript(vm, "/com/weldero/oclipse/livelink/GetInstalledModuleInfo.e");

        long scriptResultPtr = vm.runScript(scriptPtr, new long[] {}, false);

        kosValuesToDelete.add(scriptResultPtr);

        long[] moduleInfosList;
        try
        {
            // If the top-level result cannot be read as a list, no other handle has been fetched
            // yet, so only this one is freed before rethrowing.
            moduleInfosList = vm.getListValues(scriptResultPtr);
        }
        catch (IOException e)
        {
            vm.deleteValues(new long[] {scriptResultPtr});
            throw e;
        }
        fInstalledModules = new ArrayList<ModuleInfo>(moduleInfosList.length);

        for (int i = 0; i < moduleInfosList.length; i++)
        {
            // Reset on each pass, so a failure logs this module's name, or '?' if the name itself
            // could not be read.
            moduleName = "?";

            try
            {
                kosValuesToDelete.add(moduleInfosList[i]);
                long[] moduleInfoList = vm.getListValues(moduleInfosList[i]);

                // Handles are queued before the elements are read, so a failed read still frees
                // them.
                kosValuesToDelete.add(moduleInfoList[0]);
                kosValuesToDelete.add(moduleInfoList[1]);
                kosValuesToDelete.add(moduleInfoList[2]);
                kosValuesToDelete.add(moduleInfoList[3]);

                moduleName = vm.displayString(moduleInfoList[0]);
                String version = vm.displayString(moduleInfoList[1]);
                String path = vm.displayString(moduleInfoList[3]);
                long ospaces[] = vm.getListValues(moduleInfoList[2]);

                // A missing ospace list is logged and treated as empty, so the module is still
                // recorded but maps no ospaces.
                if (ospaces == null)
                {
                    HLogger.getLogger().error("ModuleManager null ospaces");
                    ospaces = new long[]{};
                }

                List<String> ospaceNames = new ArrayList<String>(ospaces.length);

                // All ospace handles are queued before any of them is read.
                for (int j = 0; j < ospaces.length; j++)
                {
                    kosValuesToDelete.add(ospaces[j]);
                }

                for (int j = 0; j < ospaces.length; j++)
                {
                    String ospace = vm.displayString(ospaces[j]);
                    ospaceNames.add(ospace);
                }

                ModuleInfo moduleInfo = new ModuleInfo(moduleName, version, ospaceNames, path);
                fInstalledModules.add(moduleInfo);

                // If two modules list the same ospace, the later module wins. Names are stored
                // lowercased, as getModuleForOSpace looks them up.
                for (String ospace : ospaceNames)
                {
                    fModuleOSpaces.put(ospace.toLowerCase(), moduleInfo);
                }
            }
            catch (IOException e)
            {
                // One bad module is reported and skipped, and the loop continues; handles it
                // queued before the failure are still freed below.
                OclipsePlugin.logAndShowError("Failed to load module '" + moduleName + "'", e);
            }
        }

        long[] tempArray = new long[kosValuesToDelete.size()];
        for (int i = 0 ; i < tempArray.length ; i++)
        {
            tempArray[i] = kosValuesToDelete.get(i);
        }
        vm.deleteValues(tempArray);
    }

    public List<ModuleInfo> getInstalledModules()
    {
        // Returns the internal list itself, in the order the script produced it.
        return fInstalledModules;
    }

    public List<String> getInstalledModuleNames()
    {
        List<String> retval = new ArrayList<String>();

        if (fInstalledModules != null)
        {
            for (ModuleInfo module : fInstalledModules)
            {
                retval.add(module.getName());
            }
        }
        return retval;
    }
    public ModuleInfo getModuleForOSpace(String ospaceName)
    {
        // Matching ignores case because the keys were lowercased at load. An ospace that no module
        // listed returns null, and a null name throws NullPointerException.
        return fModuleOSpaces.get(ospaceName.toLowerCase());
    }

    /**
     * Example: ospace Foo in a module whose path is module/abc gives <OT
     * home>/module/abc/ospace/Foo followed by the extension from OclipseUtils.
     */
    public File getOLLFile(ModuleInfo module, String ospace)
    {
        File ollFile =
            new File(getModuleOSpaceDir(module), ospace + OclipseUtils.getOLLExtension());
        return ollFile;
    }

    public File getOLLFile(String ospace)
    {
        // An ospace with no owning module gives null here, which getModuleOSpaceDir maps to the
        // top-level ospace directory.
        ModuleInfo moduleInfo = getModuleForOSpace(ospace);
        return getOLLFile(moduleInfo, ospace);
    }

    public File getModuleOSpaceDir(ModuleInfo module)
    {
        String othome = fProperties.getOTHomeLocation();
        String subpath;

        // Without a module the result is <OT home>/ospace/; with a module, the module path sits
        // between OT home and ospace.
        if (module != null)
        {
            subpath = module.getModulePath() + "/ospace/";
        }
        else
        {
            subpath = "ospace/";
        }

        File ospaceDir = new File(othome, subpath);

        return ospaceDir;
    }

}
