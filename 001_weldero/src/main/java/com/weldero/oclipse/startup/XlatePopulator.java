/*
 * Counts finished worker jobs and, on the second completion, runs a one-time step that registers
 * the xlate property file manager for VM registrations and tells it that projects are loaded,
 * timing and logging that step.
 */
package com.weldero.oclipse.startup;

import com.weldero.cside.diag.ProfilingManager;
import com.weldero.cside.util.XlatePropertyFileManager;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.vm.VMRegistry;

public class XlatePopulator implements Runnable {

    private static int workerJobsCompleted = 0;

    private static final int workerJobsNeedingToComplete = 2;

    private static final String jobName = "Xlate File Discovery";

    private XlatePopulator() { }

    public static void workerJobCompleted() {
        final boolean targetReached;
        synchronized (XlatePopulator.class) {
            workerJobsCompleted++;
            // Equality rather than >= means the step runs only on exactly the second completion;
            // any later call overshoots the target and does nothing.
            targetReached = workerJobsCompleted == workerJobsNeedingToComplete;
        }
        if (targetReached) {
            // Runs synchronously on the thread of the job that finished second, outside the lock.
            new XlatePopulator().run();
        }
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        VMRegistry.getInstance().addVMRegistrationListener(XlatePropertyFileManager.getInstance(), null);
        XlatePropertyFileManager.getInstance().projectsLoaded();
        final long duration = System.currentTimeMillis() - start;
        ProfilingManager.getManager().profile("%s job finished in %d ms", jobName, duration);
        OclipsePlugin.log(String.format("%s job finished in %d ms", jobName, duration));
    }

}
