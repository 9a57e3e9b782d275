/*
 * Runs the module export wizard. A picker page chooses modules, and an output page chooses a
 * directory, the formats and whether to include source. Finish then exports every checked module
 * once for each ticked format. init must run before addPages, because addPages registers the page
 * objects that init creates.
 */
package com.weldero.oclipse.ui.wizard.export;

import com.weldero.oclipse.model.oscript.impl.OScriptModule;

import java.io.File;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

public class ExportModuleWizard extends Wizard implements IExportWizard
{
	ExportModuleWizardPickerPage pickerPage;
	
	ExportModuleWizardOutputPage outputPage;
	
	@Override
    public boolean performFinish()
    {
	    // Project nodes ticked in the tree are dropped by getCheckedModules, so only modules
	    // arrive here.
	    List<OScriptModule> modules = pickerPage.getCheckedModules();
	    ModuleExporter exporter;
	    
	    // The three format checks are independent: with zip and tarball both ticked, each module
	    // is exported twice, by two fresh exporters.
	    if (outputPage.generateZipfile())
	    {
	    	exporter = new ZipModuleExporter(outputPage.includeSourceCode());
	    	doExport(modules, exporter);
	    }
	    
	    if (outputPage.generateTarball())
	    {
	    	exporter = new TgzModuleExporter(outputPage.includeSourceCode());
	    	doExport(modules, exporter);
	    }
	    
	    if (outputPage.generateFilesystem())
	    {
	    	exporter = new FileSystemModuleExporter(outputPage.includeSourceCode());
	    	doExport(modules, exporter);
	    }
	    
	    return true;
    }

	private void doExport(List<OScriptModule> modules, ModuleExporter exporter)
    {
	    for (OScriptModule module : modules)
	    {
	    	File toDir = new File(outputPage.getOutputDir());
	    	exporter.exportModule(toDir, module);
	    }
    }
	
	@Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
		pickerPage = new ExportModuleWizardPickerPage("Export module");
		outputPage = new ExportModuleWizardOutputPage("Choose destination and formats");
    }

	@Override
	public void addPages()
	{
		this.addPage(pickerPage);
		this.addPage(outputPage);
	}
	
	
}
