/*
 * Base class for menu command handlers. On each setEnabled call it records the active editor by
 * its concrete kind and the current selection. It then resolves the compiled object in one of two
 * ways: from a source editor, or by mapping the first selected workspace resource to the script
 * model. Subclasses read these fields in isEnabled and execute. openEditor and getEditorObject
 * build on the same state, so they give useful results only after setEnabled has run for the
 * current context.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;
import com.weldero.oclipse.ui.editor.WebLingoEditor;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISources;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.ide.IDE;

public abstract class AbstractOScriptMenuHandler extends AbstractHandler {
  protected ISelection currentSelection;
  /**
   * Holds the compiled object of an active source editor if there is one. Otherwise it holds the
   * model object related to the first selected resource. When neither applies it is null.
   */
  protected IOSpaceObject selectedOSpaceElement;
  protected IEditorPart activeEditor;
  /**
   * Only getSelectedOSpaceElement assigns this field, so any setEnabled path that skips that
   * method leaves the value from an earlier call in place.
   */
  protected IResource selectedResource;

  public AbstractOScriptMenuHandler() {
    super();
  }

  @Override
  public void setEnabled(Object evaluationContext) {
    super.setEnabled(evaluationContext);

    Object obj = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_PART_NAME);
    if (obj instanceof IEditorPart) {
      // Once the part is known to be an editor, the active editor variable is read separately to
      // test its concrete type. Only a source editor sets selectedOSpaceElement at this point.
      obj = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_EDITOR_NAME);
      if (obj instanceof OScriptSourceEditor) {
        activeEditor = (OScriptSourceEditor) obj;
        selectedOSpaceElement = ((OScriptSourceEditor) activeEditor).getCompiledObject();
      } else if (obj instanceof ScriptFeatureEditor) {
        activeEditor = (ScriptFeatureEditor) obj;
      } else if (obj instanceof WebLingoEditor) {
        activeEditor = (WebLingoEditor) obj;
      } else {
        activeEditor = null;
      }
    } else {
      activeEditor = null;
    }

    obj = HandlerUtil.getVariable(evaluationContext, ISources.ACTIVE_CURRENT_SELECTION_NAME);
    if (obj instanceof StructuredSelection) {
      currentSelection = (StructuredSelection) obj;

      // When a source editor is active, its compiled object takes priority over the selection. In
      // every other case the first selected resource is resolved through the model.
      if (activeEditor instanceof OScriptSourceEditor) {
        selectedOSpaceElement = ((OScriptSourceEditor) activeEditor).getCompiledObject();
      } else {
        getSelectedOSpaceElement();
      }
    } else {
      currentSelection = null;

      if (activeEditor instanceof OScriptSourceEditor) {
        selectedOSpaceElement = ((OScriptSourceEditor) activeEditor).getCompiledObject();
      } else {
        // With no structured selection and no source editor, nothing can be resolved, so the
        // element is cleared. selectedResource is not touched here.
        selectedOSpaceElement = null;
      }
    }
  }

  /**
   * Clears both fields first. selectedResource is then set for any resource given as the first
   * element. selectedOSpaceElement is set only when the model maps that resource to an OSpace
   * object, so a resource with no matching object leaves it null.
   */
  private void getSelectedOSpaceElement() {
    this.selectedResource = null;
    this.selectedOSpaceElement = null;

    if (currentSelection instanceof StructuredSelection) {
      Object selectedElement = ((StructuredSelection) currentSelection).getFirstElement();
      if (selectedElement instanceof IResource) {
        selectedResource = (IResource) selectedElement;
        IOScriptModel model = OScriptModelManager.getOScriptModel();
        IOScriptElement oscriptElement = model.getRelatedElement((IResource) selectedElement);
        if (oscriptElement instanceof IOSpaceObject) {
          selectedOSpaceElement = (IOSpaceObject) oscriptElement;
        }
      }
    }
  }

  /**
   * The editor to open comes from selectedResource, not from the element argument. It opens only
   * when that resource is a file, in the active page of the active workbench window; otherwise
   * this returns null.
   */
  protected IEditorPart openEditor(IOSpaceObject element) throws CoreException {
    IEditorPart part = null;
    if (selectedResource instanceof IFile) {
      part = IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), (IFile) selectedResource);
    }
    return part;
  }

  /**
   * Reads the compiled object from the editor at call time instead of using the cached field. Any
   * editor other than a source editor gives null.
   */
  protected IOSpaceObject getEditorObject() {
    if (activeEditor instanceof OScriptSourceEditor) {
      return ((OScriptSourceEditor) activeEditor).getCompiledObject();
    } else {
      return null;
    }
  }

  public abstract Object execute(ExecutionEvent event) throws ExecutionException;
}
