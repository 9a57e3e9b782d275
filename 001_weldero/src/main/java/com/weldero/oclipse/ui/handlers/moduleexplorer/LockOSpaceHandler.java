/*
 * Sets or clears the read-only flag of the selected OSpace on a background Job, driven by the
 * lockOSpace.lock command parameter. The isExecuting flag disables the handler from scheduling
 * until the job finishes, when a job-change listener resets it. Inside the job, the flag change
 * and the ELEMENT_CHANGED notification run under SafeRunner. Exceptions there are handled by
 * SafeRunner, and the job still returns OK.
 */
package com.weldero.oclipse.ui.handlers.moduleexplorer;

import com.weldero.oclipse.model.oscript.OScriptElementChangeEvent;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OSpace;
import com.weldero.oclipse.ui.handlers.AbstractOScriptElementHandler;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

public class LockOSpaceHandler extends AbstractOScriptElementHandler {

	/**
	 * Set from scheduling until the job's done callback; both isEnabled and execute refuse to act
	 * while it is true.
	 */
	private boolean isExecuting = false;

	@Override
	public boolean isEnabled() {

		if (selectedElement instanceof OSpace && !isExecuting) {
			return true;
		}
		return false;
	}

	/**
	 * Toggle the lock on the space on a background thread to avoid locking
	 * ModuleExplorer as this might take a while.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {

		if (selectedElement instanceof OSpace && !isExecuting) {
			isExecuting = true;
			final OSpace ospace = (OSpace) selectedElement;
			// Boolean.valueOf returns true only for 'true', ignoring case, so a missing parameter
			// or any other text unlocks the OSpace.
			final boolean lock = Boolean.valueOf(event.getParameter("com.weldero.oclipse.ui.commands.lockOSpace.lock")).booleanValue();

			Job lockJob = new Job(String.format("Lock/Unlock OSpace: '%s'", ospace.getName())) {

				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						// Two work units are allocated, but only one is reported before done is
						// called in the finally block.
						SubMonitor progress = SubMonitor.convert(monitor, 2);
						/**
						 * Cancel quickly if requested.
						 */
						if (progress.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						ISafeRunnable code = new ISafeRunnable() {

							@Override
							public void run() throws Exception {
								progress.subTask("Waiting for OScriptVM");
								progress.worked(1);

								ospace.setIsReadOnly(lock);

								OScriptModelManager.getOScriptModel().notifyOScriptElementListeners(
										new OScriptElementChangeEvent(ospace.getParent(), ospace,
												OScriptElementChangeEvent.ELEMENT_CHANGED));
							}
						};
						SafeRunner.run(code);

						return Status.OK_STATUS;
					} finally {
						if (monitor != null) {
							monitor.done();
						}
					}
				}
			};

			lockJob.addJobChangeListener(new JobChangeAdapter() {
				public void done(IJobChangeEvent event) {
					// Runs on any job outcome, including cancellation, so the handler is always
					// re-enabled.
					isExecuting = false;
				}
			});

			lockJob.schedule();
		}

		return null;
	}
}
