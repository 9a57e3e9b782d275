/*
 * Export wizard that writes all OScript problem markers in the workspace to a chosen file. init
 * captures the workspace root and creates the single page. performFinish hands the page's path to
 * a MarkerExporter, which runs in a background job.
 */
package com.weldero.oclipse.ui.wizard.export;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.wizard.Messages;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ExportOScriptProblemMarkersWizard extends Wizard implements
		IExportWizard {

	private IWorkspaceRoot root;
	private ExportOScriptProblemMarkersPage exportPage;

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		root = ResourcesPlugin.getWorkspace().getRoot();
		exportPage = new ExportOScriptProblemMarkersPage();
		setWindowTitle(Messages.ExportMarkerWizard_title);
		setHelpAvailable(false);
	}

	@Override
	public void addPages() {
		addPage(exportPage);
	}

	@Override
	public boolean performFinish() {
		final Path dest = Paths.get(exportPage.getExportLocation());
		final MarkerExporter exporter = new MarkerExporter(root, dest);
		
		// The job reports failures itself through logAndShowError, because performFinish has
		// already returned and closed the wizard.
		Job exportJob = Job.create("Export OScript markers", monitor -> {
			try {
				exporter.export(monitor);
			} catch (CoreException | IOException e) {
				OclipsePlugin.logAndShowError(Messages.ExportMarkerWizard_title, 
						MessageFormat.format(Messages.ExportMarkerWizard_exportError__0__, e.getMessage()),
						e);				
			}
		});
		// Holding the workspace build rule keeps the export from running alongside other jobs
		// whose rules conflict with it.
		exportJob.setRule(ResourcesPlugin.getWorkspace().getRuleFactory().buildRule());
		exportJob.schedule();

		// Returns before the export ends, so the wizard closes at once.
		return true;
	}


}
