/*
 * Opens the source files behind the selected files and features, and for features places the caret
 * on the feature's name. Selection checking fills two shared fields: a list of files to open and a
 * map from each file to the feature to locate in it, or to null. Both isEnabled and run clear and
 * refill these fields, so run never depends on an earlier enablement check. Feature locations come
 * from the editor's parsed AST through a parser continuation.
 */
package com.weldero.oclipse.ui.navigator.actions;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.ModelInformationUnavailableExeption;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.navigator.AbstractNavigatorAction;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.utils.ParserTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.ICommonMenuConstants;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Action to open the source file of the selected files or features,
 * selecting the feature's name in the editor.
 *
 */
@SuppressWarnings("restriction")
public class OpenObjectSourceFileAction extends AbstractNavigatorAction {

	private String actionGroup = ICommonMenuConstants.GROUP_OPEN;
	private IWorkbenchPage page;
	private ISelectionProvider selectionProvider;

	/**
	 * May hold the same file more than once when several selection items lead to it; each entry
	 * opens the editor again.
	 */
	private List<IFile> selectedFiles = new ArrayList<IFile>();
	/**
	 * Holds one entry per file, and a later item for the same file overwrites an earlier one, so a
	 * file selected directly after a feature inside it maps to null and gets no caret placement.
	 */
	private Map<IFile, IFeature> selectedFeatures = new HashMap<IFile, IFeature>();

	public OpenObjectSourceFileAction(IWorkbenchPage page,
					ISelectionProvider selectionProvider) {
		super();
		this.setText(Messages.OpenObjectSourceFileAction_Label);
		this.page = page;
		this.selectionProvider = selectionProvider;
	}

	@Override
	public boolean isEnabled() {
		selectedFiles.clear();
		selectedFeatures.clear();
		return isValidSelection();
	}

	@SuppressWarnings("unchecked")
	private boolean isValidSelection() {
		ISelection selection = selectionProvider.getSelection();
		if (selection.isEmpty()) {
			return false;
		}

		IStructuredSelection structuredSelection = (IStructuredSelection) selection;
		
		// Items that are neither files nor features are skipped and do not affect the result.
		for (Object item : (List<Object>)structuredSelection.toList()) {
			if (item instanceof IFile) {
				selectedFiles.add((IFile) item);
				selectedFeatures.put((IFile) item, null);
			} else if (item instanceof IFeature) {
				try {
					IFeature selectedFeature = (IFeature) item;
					// A feature is mapped to a file through its owning object and the model's
					// related resource, which is then cast to IFile.
					IOSpaceObject object = selectedFeature.getOwningObject();
					
					IOScriptModel model = OScriptModelManager.getOScriptModel();
					IResource relatedResource = model.getRelatedResource(object);
					if (relatedResource != null) {
						selectedFiles.add((IFile) relatedResource);
						selectedFeatures.put((IFile) relatedResource, selectedFeature);
					} else {
						HLogger.getLogger().warn("No Resource related to feature %s", new Object[] {((IFeature)item).getName()});
						// A single feature with no resource makes the whole selection invalid,
						// even when files were already collected.
						return false;
					}
				} catch (ModelInformationUnavailableExeption e) {
					// A model lookup failure also invalidates the whole selection.
					HLogger.getLogger().error("Cannot get selected feature, is the OScriptVM running? (%s)", new Object[] {e.getMessage()});
					return false;
				}
			}
		}
		
		return true;
	}
	
	public void run() {
		selectedFiles.clear();
		selectedFeatures.clear();
		if (isValidSelection()) {
			for (IFile selectedFile : selectedFiles) {
				try {
					// The returned editor is cast to a text editor so that its selection provider
					// can take a text selection.
					ITextEditor editor = (ITextEditor)IDE.openEditor(page, selectedFile);
					
					IFeature selectedFeature = selectedFeatures.get(selectedFile);
					// Directly selected files are only opened; no location is looked up for them.
					if (selectedFeature == null)
						continue;
					
					int offset = getFeatureLocation(selectedFeature, editor);
					// -1 means the name was not found or the editor supplied no AST. In that case
					// the remaining files are still opened.
					if (offset != -1) {
						ISelectionProvider provider = editor.getSelectionProvider();
						// A zero-length selection at the offset places the caret before the
						// feature name.
						provider.setSelection(new TextSelection(offset, 0));
					} else
						continue;
				} catch (PartInitException pix) {
					// A file that cannot be opened is logged and reported, and then the loop
					// continues with the next file.
					OclipsePlugin.log(pix);
					MessageDialog.openError(
							Display.getDefault().getActiveShell(),
							Messages.OpenObjectSourceFileAction_ErrorOpeningFile,
							Messages.OpenObjectSourceFileAction_CouldNotOpenFile + selectedFile.getName());
				} catch (CoreException cx) {
					OclipsePlugin.logError("Could not parse document.", cx);				
				} catch (IOException iox) {
					OclipsePlugin.logError("Could not find feature location", iox);				
				}
			}
		}
	}


	@Override
	public String getActionGroup() {
		return actionGroup;
	}
	
	/**
	 * Abstract subclass that gives the anonymous continuation a public field for handing back its
	 * result; the field starts at -1, meaning not found.
	 */
	private abstract class GetLocation extends ParserTools.ParseFileContinuation {
		public int index = -1;
	}
	
	private int getFeatureLocation(final IFeature feature, ITextEditor editor) throws CoreException, IOException {
		GetLocation continuation = new GetLocation() {
			public void run(ASTBase ast, CommonTokenStream tokStream) {
				if (ast instanceof ObjectDefn) {
					ObjectDefn objDefn = (ObjectDefn)ast;
					for (Feature featureNode : objDefn.getFeatures()) {
						Id featureNameNode = featureNode.getName();
						// Every feature node is checked, so if several share the name, the start
						// index of the last one wins.
						if (feature.getName().equals(featureNameNode.getName())) {
							this.index = featureNameNode.getLocation().getStartIdx();
						}
					}
				}
			}
		};
		
		// Only Oclipse editors run the continuation; for any other editor it never runs, and -1 is
		// returned.
		if (editor instanceof AbstractOclipseTextEditor) {
			((AbstractOclipseTextEditor)editor).runWithAST(continuation);
		}
		return continuation.index;
	}

}
