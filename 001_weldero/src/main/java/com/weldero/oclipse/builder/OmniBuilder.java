/*
 * Eclipse project builder that runs the OScript sub builder and then the Weblingo-and-support sub
 * builder, for clean as well as build. Clean splits progress 10/50/40 and build splits it 80/20. A
 * build needs an OScript debug target: it clears the enabled non-line breakpoints from the VM
 * before the sub builds and sets them again in a finally block, so they come back even on failure
 * or cancellation. When cancelled between steps, it logs the cancellation, forgets the last built
 * state and returns early. It always returns null, so no other projects' deltas are requested.
 */
package com.weldero.oclipse.builder;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.builder.oscript.OScriptBuilder;
import com.weldero.oclipse.builder.weblingo.WeblingoAndSupportBuilder;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.debug.ui.breakpoints.AbstractOScriptLineBreakpoint;
import com.weldero.oclipse.debug.ui.breakpoints.OScriptLineBreakpoint;
import com.weldero.oclipse.debug.ui.breakpoints.OScriptVMBreakpointManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * Master builder that delegates to two sub builders.
 */
public class OmniBuilder extends IncrementalProjectBuilder {

	/**
	 * Builder ID formed from the plugin ID plus a fixed suffix.
	 */
	public static final String BUILDER_ID = OclipsePlugin.getID() + ".oscriptBuilder"; //$NON-NLS-1$
	
	/**
	 * Both sub builders are created once per builder instance and receive this builder.
	 */
	private final OScriptBuilder oscriptBuilder = new OScriptBuilder(this);
	private final WeblingoAndSupportBuilder weblingoBuilder = new WeblingoAndSupportBuilder(this);
	
	@SuppressWarnings("rawtypes")
	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		try {
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);				
			subMonitor.setTaskName(MessageFormat.format(Messages.Build_Clean_Project__0__, getProject().getName()));
			OclipsePlugin.log(MessageFormat.format(Messages.Build_Clean_Project__0__, this.getProject().getName()));
			if(subMonitor.isCanceled()) {
				return;
			}
			// Ten units go to the base class clean before the sub builders run.
			super.clean(subMonitor.newChild(10));
			subMonitor.worked(10);
			if(subMonitor.isCanceled()) {
				return;
			}
			
			
			subMonitor.subTask(MessageFormat.format(Messages.Build_Clean_OScript__0__, this.getProject().getName()));
			oscriptBuilder.clean(subMonitor.newChild(50));
			// Resets the remaining work to 40 whatever the OScript clean consumed, so the Weblingo
			// clean gets its full share.
			subMonitor.setWorkRemaining(40);
			if(subMonitor.isCanceled()) {
				return;
			}
			
			subMonitor.subTask(MessageFormat.format(Messages.Build_Clean_Weblingo_and_Support__0__, this.getProject().getName()));
			weblingoBuilder.clean(subMonitor.newChild(40));
			OclipsePlugin.log(MessageFormat.format(Messages.Build_Clean_Project__0__complete, this.getProject().getName()));			
		}
		finally {
			// done() runs even after an early return on cancellation.
			if(monitor != null) {
				monitor.done();
			}
		}
	}

	@SuppressWarnings("restriction")
	@Override
	protected IProject[] build(int kind,
			Map<String, String> args, IProgressMonitor monitor)
			throws CoreException {
		try {
			SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
			subMonitor.setTaskName(getTaskName(kind));
		
			IDebugTarget[] targets = DebugPlugin.getDefault().getLaunchManager().getDebugTargets();
			// Picks the first debug target of the OScript model, or null; a null target fails the
			// instanceof check below and the build is aborted as cancelled.
			IDebugTarget target = (IDebugTarget) Arrays.stream(targets).filter(t -> t.getModelIdentifier().equals("com.weldero.oscriptDebugModel")).findFirst().orElse(null); //$NON-NLS-1$
			
			if (target instanceof OScriptDebugTarget) {
				OScriptVMBreakpointManager bpm = OScriptVMBreakpointManager.getInstance((OScriptDebugTarget)target);
				try {
					// Clearing happens inside the try, so the finally block restores breakpoints
					// even if clearing fails partway.
					clearAllVMBreakpoints(bpm);
					
					if(subMonitor.isCanceled()) {
						OclipsePlugin.log(MessageFormat.format(Messages.Build_Project__0__Canceled, getProject().getName()));
						// Forgetting the state makes Eclipse run the next build without relying on
						// a partial result.
						forgetLastBuiltState();
						return null;
					}
					subMonitor.subTask(Messages.Build_Start_OScript);
					oscriptBuilder.build(kind, args, subMonitor.newChild(80));
					
					if(subMonitor.isCanceled()) {
						OclipsePlugin.log(MessageFormat.format(Messages.Build_Project__0__Canceled, getProject().getName()));
						forgetLastBuiltState();
						return null;
					}
					// As in clean(), this guarantees 20 units for the Weblingo step whatever the
					// OScript build consumed.
					subMonitor.setWorkRemaining(20);
					
					subMonitor.subTask(Messages.Build_Start_Weblingo_and_Support);
					weblingoBuilder.build(kind, args, subMonitor.newChild(20));
					
					if(subMonitor.isCanceled()) {
						OclipsePlugin.log(MessageFormat.format(Messages.Build_Project__0__Canceled, getProject().getName()));
						forgetLastBuiltState();
						return null;
					}
					OclipsePlugin.log(MessageFormat.format(Messages.Build_Project__0__Successful, getProject().getName()));
				} 
				finally {
					restoreAllVMBreakpoints(bpm);
				}
			}
			else  {
				throw new OperationCanceledException("Cannot find debug target."); //$NON-NLS-1$
			}

		}
		finally {
			if(monitor != null) {
				monitor.done();
			}
		}
		// Null means this builder asks for no other projects' deltas.
		return null;
	}
	
	
	
	/**
	 * A full build is titled with the OSpaces message; auto and clean kinds fall through to the
	 * generic title.
	 */
	private String getTaskName(int kind) {
		String taskName;
		if(kind == IncrementalProjectBuilder.FULL_BUILD) {
			taskName = MessageFormat.format(Messages.Build_OSpaces_Project__0__, getProject().getName());
			
		}
		else if(kind == IncrementalProjectBuilder.INCREMENTAL_BUILD) {
			taskName = MessageFormat.format(Messages.Build_Incremental_Project__0__, getProject().getName());
		}
		else {
			taskName = MessageFormat.format(Messages.Build_Project__0__, getProject().getName());
		}
		return taskName;
	}

	
	/**
	 * The list is computed fresh here and again on restore, so breakpoints changed during the
	 * build are restored in their new state.
	 */
	private void clearAllVMBreakpoints(OScriptVMBreakpointManager bpm) throws CoreException {
		List<IBreakpoint> enabledBreakpoints = getEnabledBreakpoints();
		bpm.clearBreakpoints(enabledBreakpoints);
	}


	@SuppressWarnings("rawtypes")
	private List<IBreakpoint> getEnabledBreakpoints() {
		List<IBreakpoint>  enabledBreakpoints = new ArrayList<IBreakpoint>();
		IBreakpointManager breakpointManager = DebugPlugin.getDefault().getBreakpointManager();
		// When breakpoints are globally disabled, the list stays empty and nothing is cleared or
		// set.
		if(breakpointManager.isEnabled()) {
			IBreakpoint[] breakpoints = breakpointManager.getBreakpoints("com.weldero.oscriptDebugModel"); //$NON-NLS-1$
		
			enabledBreakpoints = Arrays.stream(breakpoints).filter((b) -> {
				try {
					// skip line breakpoints and secondary markers
					if(b instanceof OScriptLineBreakpoint) {
						return false;	
					}
					else {
						// A marker without the attribute counts as primary.
						boolean isSecondary = b.getMarker().getAttribute(AbstractOScriptLineBreakpoint.IS_SECONDARY_MARKER, false);
						if(isSecondary) {
							return false;
						}						
					}
					
					return b.isEnabled();
				} 
				catch (CoreException e) {
					// A breakpoint whose state cannot be read is left out rather than stopping the
					// build.
					return false;
				}
			}).collect(Collectors.toList());
		}	
		return enabledBreakpoints;
	}

	private void restoreAllVMBreakpoints(OScriptVMBreakpointManager bpm) throws CoreException {
		List<IBreakpoint>  enabledBreakpoints = getEnabledBreakpoints();
		bpm.setBreakpoints(enabledBreakpoints);
	}
	

}
