package com.weldero.oclipse;

import com.weldero.cside.util.FileUtils;
import com.weldero.oscript.IOScriptVM;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Utility methods for using plugin scripts
 *
 */
public class PluginScriptUtil {
	/**
	 * Keyed weakly by VM, so a VM's cached script ids can be dropped once the VM itself is no
	 * longer reachable. The inner per-VM map is a plain HashMap, and nothing here synchronizes
	 * access.
	 */
	private static Map<IOScriptVM, Map<String, Long>> sCachedScripts = new WeakHashMap<>();
	
	/**
	 * Returns the id of a compiled plugin script. 
	 * The script is read from the plugin resources and 
	 * remembered in the cache of this util.
	 * 
	 * @param vm The vm for which the script is loaded
	 * @param scriptName The resource path of the script. 
	 * 	 	For example: "/com/weldero/oscript/data/jsonutil.oscr"
	 * @return The id of a compiled SourceTree
	 * @throws IOException if reading the script from the plugin resources fails
	 * @throws OclipseCoreException if the plugin script was not found or could not be compiled
	 */
	public static long getCompiledScript(IOScriptVM vm, String scriptName) throws IOException, OclipseCoreException {
		// check if the cache already holds the ID
		Long cachedScriptPtr = null;
		Map<String, Long> cachedScriptsForThisVM = sCachedScripts.get(vm);
		if (cachedScriptsForThisVM != null) {
			cachedScriptPtr = cachedScriptsForThisVM.get(scriptName);
		}
		else {
			cachedScriptsForThisVM = new HashMap<String, Long>();
			sCachedScripts.put(vm, cachedScriptsForThisVM);
		}
		
		long scriptPtr;
		if(cachedScriptPtr != null) {
			scriptPtr = cachedScriptPtr.longValue();
		}
		else {
			// The name is resolved relative to this class, so a path starting with "/" is taken
			// from the classpath root.
			URL scriptUrl = PluginScriptUtil.class.getResource(scriptName);
			if(scriptUrl == null) {
				throw new OclipseCoreException("The plugin script was not found: " + scriptName);
			}
			
			String scriptContents = FileUtils.getContent(scriptUrl);
			scriptPtr = vm.compileScript(scriptContents, null, null);
			// A zero id means the compile failed. Failures are not cached, so the next call reads
			// and compiles the script again.
			if(scriptPtr == 0) {
				throw new OclipseCoreException("Could not compile the script: " + scriptName);
			}
			
			// Only successfully compiled ids are stored, keyed by the resource path exactly as
			// passed in.
			cachedScriptsForThisVM.put(scriptName, scriptPtr);
		}
		
		return scriptPtr;
	}

	// must not create instances of this class
	private PluginScriptUtil() {
	}
}
