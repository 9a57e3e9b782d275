/*
 * Two-page wizard: the first page chooses a template and the second collects values for its
 * parameters. On finish, each parameter's outcome is stored in the shared environment under the
 * parameter's name. The template's actions are then evaluated in order against that environment.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.STemplate;
import com.weldero.wizard.WizardTemplateLoader;
import com.weldero.wizard.parameters.Parameter;

import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class CodeGenWizard extends Wizard {

  private WizardEnv env;
  private GetTemplatePage page1;
  private GetParametersPage page2;
  
  @Override
  public void addPages() {
    addPage(page1);
    addPage(page2);
  }

  public CodeGenWizard(WizardTemplateLoader loader, WizardEnv env, IFile activeFile, IContainer activeFolder) {
    this.env = env;
    page1 = new GetTemplatePage(loader, env, activeFile, activeFolder);
    page2 = new GetParametersPage(loader, env);
  }
  
  @Override
  public boolean performFinish() {
    Map<String,SExpr> outcomes = page2.getOutcomes();
    STemplate template = page1.getTemplate();
    for(Parameter param : template.getParameters()) {
      // A parameter with no entry in outcomes yields null from get, and that null is what gets
      // stored.
      env.put(param.getName(), outcomes.get(param.getName()));
    }
    try {
      // The first action that throws stops the loop, so later actions are skipped. Returning false
      // keeps the wizard dialog open.
      for(SExpr action : template.getActions())
        action.evaluate(env);
      return true;
    } catch (EvalException ex) {
      OclipsePlugin.log(ex);
      return false;
    }
  }
  
  @Override
  public IWizardPage getNextPage(IWizardPage page) {
    // The parameter page is rebuilt from the chosen template on every forward move from the first
    // page, so picking a different template replaces its fields.
    if (page==page1)
      page2.render(page1.getTemplate());
    return super.getNextPage(page);
  }

}
