/*
 * Eclipse process factory that makes DebugPlugin.newProcess create an OScriptProcess, passing the
 * label and attributes through unchanged.
 */
package com.weldero.oclipse.debug;

import java.util.Map;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IProcessFactory;
import org.eclipse.debug.core.model.IProcess;

public class OScriptProcessFactory implements IProcessFactory
{
    @Override
    public IProcess newProcess(ILaunch launch, Process process, String label, Map<String, String> attributes)
    {
        return new OScriptProcess(launch, process, label, attributes);
    }
}
