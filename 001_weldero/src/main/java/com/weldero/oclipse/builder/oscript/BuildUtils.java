package com.weldero.oclipse.builder.oscript;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.HLoggerUtils;
import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods.
 */
public class BuildUtils {
	/**
	 * Maps a set of ospaces to their dependencies (pre-reqs). The returned map matches exactly the set that was passed in. 
	 * Dependencies on ospaces outside the passed set are not included.
	 */
	public static Map<IOSpace, List<IOSpace>> mapDependencies(Collection<IOSpace> ospaces) {
		HLogger.getLogger().trace("entered ");
		Map<IOSpace, List<IOSpace>> unbuiltDependencies = new HashMap<IOSpace, List<IOSpace>>();
		for (IOSpace ospace : ospaces) {
			List<IOSpace> requiredOspaces = new ArrayList<IOSpace>();
			// Each name is resolved on the requiring ospace's own server.
			for (String requiredOSpaceName : ospace.getRequiredOSpaces()) {
				IOScriptServer server = ospace.getOScriptServer();
				IOSpace requiredOspace = server.getOSpace(requiredOSpaceName);

				// only required ospaces within the passed set are kept,
				// any ospace outside it is ignored
				if (ospaces.contains(requiredOspace)) {
					requiredOspaces.add(requiredOspace);
				}
			}
			HLogger.getLogger().debug("required ospaces %s", HLoggerUtils.ListToString(requiredOspaces));
			// Every input ospace gets an entry, even with no prerequisites, so the keys equal the
			// input set. Each list is new, so callers may remove from it. For example, if A
			// requires B and X but only A and B are passed, the result is A→[B], B→[].
			unbuiltDependencies.put(ospace, requiredOspaces);
		}
		return unbuiltDependencies;
	}
}
