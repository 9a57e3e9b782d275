/*
 * Opens the code generation wizard. First it finds the file and folder in context, taken either
 * from the source editor's input or from the last path of a tree selection. It then registers the
 * built-in template bundles from the plugin jar, plus any .zip templates in the folder named in
 * preferences, all against one shared WizardEnv. Finally it opens a CodeGenWizard on that loader
 * and environment. A loading or evaluation error during setup is logged, and the dialog is then
 * not shown.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.wizard.EvalException;
import com.weldero.wizard.JarResource;
import com.weldero.wizard.WizardTemplateLoader;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.FileEditorInput;

public class CodeGenHandler extends AbstractOScriptMenuHandler {

  @Override
  public boolean isEnabled() {
    // Enabled for a source editor, or when setEnabled resolved an OSpace object from the selected
    // resource.
    if (activeEditor instanceof OScriptSourceEditor)
      return true;
    if (selectedOSpaceElement!=null)
      return true;
    return false;
  }

  /**
   * Reads the selection and the part from the execution event, not from the cached fields, so the
   * result reflects the moment of execution. getActivePartChecked throws ExecutionException when
   * the event has no active part.
   */
  private IFile getCurrentFile(ExecutionEvent event) throws ExecutionException {
    ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
    IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);
    if (part instanceof OScriptSourceEditor) {
      OScriptSourceEditor editor = (OScriptSourceEditor) part;
      IEditorInput input = editor.getEditorInput();
      if (input instanceof FileEditorInput) {
        FileEditorInput finput = (FileEditorInput) input;
        return finput.getFile();
      }
    } else if (currentSelection instanceof TreeSelection) {
      TreeSelection treeSelect = (TreeSelection) currentSelection;
      // Only the last path of the tree selection counts, so with several items selected the others
      // are ignored.
      TreePath tp = treeSelect.getPaths()[treeSelect.getPaths().length - 1];
      // If the path ends at a folder rather than a file, this returns null; getCurrentFolder
      // covers that case.
      if (tp.getLastSegment() instanceof IFile) {
        return (IFile) tp.getLastSegment();
      }
    }
    return null;
  }

  private IContainer getCurrentFolder(ExecutionEvent event) throws ExecutionException {
    ISelection currentSelection = HandlerUtil.getCurrentSelection(event);
    IWorkbenchPart part = HandlerUtil.getActivePartChecked(event);
    // For a source editor, the folder is the parent container of the edited file.
    if (part instanceof OScriptSourceEditor) { 
      OScriptSourceEditor editor = (OScriptSourceEditor) part;
      IEditorInput input = editor.getEditorInput();
      if (input instanceof FileEditorInput) {
        FileEditorInput finput = (FileEditorInput) input;
        return finput.getFile().getParent();
      }
    } else if (currentSelection instanceof TreeSelection) {
      TreeSelection treeSelect = (TreeSelection) currentSelection;
      TreePath tp = treeSelect.getPaths()[treeSelect.getPaths().length - 1];
      // If the path ends at a container, that container is used; otherwise its second-to-last
      // segment is used. For example, a path project/src/a.os yields src.
      if (tp.getLastSegment() instanceof IContainer) {
        return (IContainer) tp.getLastSegment();
      } else if (tp.getSegment(tp.getSegmentCount()-2) instanceof IContainer) {
        return (IContainer) tp.getSegment(tp.getSegmentCount()-2);
      } 
    }
    return null;
  }
  
  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    // Commands whose id ends in "nocontext" skip the context lookup, so the wizard starts with
    // both the file and the folder null.
    boolean noContext = event.getCommand().getId().endsWith("nocontext");
    IFile activeFile = noContext ? null : getCurrentFile(event);
    IContainer activeFolder = noContext ? null : getCurrentFolder(event);

    WizardTemplateLoader loader = new WizardTemplateLoader();

    try { 
     
      // This environment is shared by every template registration and later by the wizard, which
      // puts the parameter values into it and evaluates the actions in it.
      WizardEnv env = new WizardEnv(loader);
      env.setActiveFile(activeFile);
      env.setActiveFolder(activeFolder);

      loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/rh"), env);
      loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/prototype"), env);
      loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/function"), env);
      loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/nodes"), env);
      loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/dbscripts"), env);
      loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/dbupdate"), env);
      loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/webnodecmd"), env);
      loader.registerTemplate(new JarResource("/com/weldero/oclipse/templates/webnodeaction"), env);
      // An empty preference value means no extra template folder, and the user templates step is
      // skipped.
      String pathToTemplates = OclipsePlugin.getDefault().getPreferenceStore().getString("oscript.pref.templatefolder");
      if (!pathToTemplates.isEmpty()) { 
        File path = new File(pathToTemplates);
        // listFiles returns null when the path is not a readable directory, which is why the loop
        // also checks for null. Subdirectories and files without a .zip suffix are skipped.
        File[] templateFiles = path.listFiles();
        if (path.exists() && path.isDirectory() && templateFiles != null) {
          for (File templateFile : templateFiles) {
            if (templateFile.isFile() && templateFile.getName().endsWith(".zip")) {
              loader.registerTemplate(templateFile, env);
            }
          }
        }
      }

      WizardDialog wizard;
      // Display.getCurrent() assumes the handler runs on the UI thread. The dialog pages are given
      // a minimum size of 800 by 600.
      wizard = new WizardDialog(Display.getCurrent().getActiveShell(), new CodeGenWizard(loader, env, activeFile, activeFolder));
      wizard.setMinimumPageSize(800, 600);
      wizard.open();
    } catch (ZipException e) {
      OclipsePlugin.log(e); 
    } catch (IOException e) {
      OclipsePlugin.log(e);
    } catch (EvalException e) {
      OclipsePlugin.log(e);
    }
    return null;
  }

}
