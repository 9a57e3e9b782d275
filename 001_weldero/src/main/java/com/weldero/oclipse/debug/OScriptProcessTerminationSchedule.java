/*
 * Keeps a static per-project flag telling whether the OScript process for that project is
 * scheduled for termination. OScriptProcess sets it to false on initialize and true on terminate,
 * and a project that was never set reads as false.
 */
package com.weldero.oclipse.debug;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public class OScriptProcessTerminationSchedule
{
    /**
     * Entries are only added or overwritten, never removed.
     */
    private static Map<IProject, Boolean> sOScriptProcessesScheduledForTermination = new HashMap<IProject, Boolean>();

    public static boolean isOScriptProcessScheduledForTermination(final IProject project)
    {
        Boolean retval = sOScriptProcessesScheduledForTermination.get(project);
        if (retval == null)
        {
            retval = false;
        }
        return retval;
    }

    public static void setScheduledForTerminationFlag(final IProject project, final boolean oscriptProcessScheduledForTermination)
    {
        sOScriptProcessesScheduledForTermination.put(project, oscriptProcessScheduledForTermination);
    }
}
