/*
 * Links the navigator tree with open editors in both directions. findSelection maps an editor
 * input to the tree item to highlight. That is the script feature of a ScriptFeatureEditor, or, in
 * an OScriptSourceEditor, the feature of the file's object whose name matches the AST element
 * under the cursor, or else the file itself. activateEditor goes the other way: for one selected
 * tree path it brings the file's open editor to the front. When the path ends in a feature, it
 * also moves the source editor's caret to that feature's definition. The fields selectedFeature
 * and pos carry state from activateEditor into the parse callback it passes to runWithAST.
 */
package com.weldero.oclipse.ui.navigator;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOScriptModel;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oclipse.ui.editor.ScriptFeatureEditor;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.Location;
import com.weldero.oscript.parser.utils.FeatureDefinitionFinder;
import com.weldero.oscript.parser.utils.ParserTools;

import java.io.IOException;
import java.util.Iterator;

import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.ResourceUtil;
import org.eclipse.ui.navigator.ILinkHelper;
import org.eclipse.ui.part.FileEditorInput;

public class OScriptLinkHelper implements ILinkHelper {

	/**
	 * Reset on each activateEditor call before the callback reads it; it stays null when the
	 * selected path ends in a file rather than a feature.
	 */
	private IFeature selectedFeature = null;
	/**
	 * Caret offset computed inside the anonymous parse callback, kept as a field because the
	 * callback cannot assign a local of the enclosing method; 0 means the start of the file.
	 */
	private int pos;

	@Override
	public IStructuredSelection findSelection(IEditorInput anInput) {
		// Inputs not backed by a workspace file yield an empty selection, so nothing in the tree
		// is highlighted.
		IFile file = ResourceUtil.getFile(anInput);
		if (file == null) {
			return StructuredSelection.EMPTY;
		}

		IStructuredSelection fileSelection = new StructuredSelection(file);
		
		IWorkbench wb = PlatformUI.getWorkbench();
		IWorkbenchWindow win = wb.getActiveWorkbenchWindow();
		// Without an active window or page no editor can be looked up, so only the file is
		// selected.
		if (win == null) {
			return fileSelection;
		}
		
		IWorkbenchPage page = win.getActivePage();
		if (page == null) {
			return fileSelection;
		}
		
		IEditorPart editor = ResourceUtil.findEditor(page, file);
		
		// A feature editor takes precedence; if it reports no feature, the source-editor check
		// below still runs and the file remains the fallback.
		if (editor instanceof ScriptFeatureEditor) {
			ScriptFeatureEditor scriptEditor = (ScriptFeatureEditor)editor;
			IScriptFeature scriptFeature = scriptEditor.getScriptFeature();
			if (scriptFeature != null) {
				return new StructuredSelection(scriptFeature);
			}
		}
		
		if (editor instanceof OScriptSourceEditor) {
			ASTBase selectedElement = ((OScriptSourceEditor)editor)
									.getSelectedElement(
											((OScriptSourceEditor)editor)
											.getSelectionProvider()
								);
			// Only object definitions, features and identifiers supply a name; any other element
			// leaves it null, and equalsIgnoreCase(null) is false, so then no feature matches.
			String selectedElementName = null;
			if (selectedElement instanceof ObjectDefn) {
				selectedElementName =
						((ObjectDefn)selectedElement)
						.getName()
						.getName();
			}
			else if (selectedElement instanceof Feature) {
				selectedElementName =
						((Feature)selectedElement)
						.getName()
						.getName();
			}
			else if (selectedElement instanceof Id) {
				selectedElementName =
						((Id)selectedElement)
						.getName();
			}
	
			IOScriptModel model = OScriptModelManager.getOScriptModel();
			IOScriptElement oscriptElement = model.getRelatedElement(file);
			if (oscriptElement instanceof OSpaceObject) {
				try {
					Iterator<?> iterator = 
							((OSpaceObject)oscriptElement)
							    .getFeatures().iterator();
					while (iterator.hasNext()) {
						IFeature f = (IFeature) iterator.next();
						// Matching ignores case, so a cursor on "Foo" selects a feature named
						// "foo"; the first match in iteration order wins.
						if (f.getName().equalsIgnoreCase(selectedElementName)) {
							return new StructuredSelection(f);
						}
					}
				}
				catch (Throwable e) {
					// fall back to selecting the file
				}
			}
		}
		return fileSelection;
	}
	
	public void activateEditor(IWorkbenchPage aPage, IStructuredSelection aSelection) {
		if (aSelection instanceof TreeSelection) {
			TreeSelection treeSelection = (TreeSelection) aSelection;
			TreePath[] selPaths = treeSelection.getPaths();
			// Only a single selected path is handled; a multi-selection leaves the editors
			// untouched.
			if (selPaths.length == 1) {
				Object lastSegment = selPaths[0].getLastSegment();
				Object selectedFile = null;
				selectedFeature = null;
				if (lastSegment instanceof IFeature) {
					// For a feature the file is the parent segment, e.g. path [project, file,
					// feature] has count 3, so index 3-2 = 1 gives the file.
					selectedFile = selPaths[0].getSegment(selPaths[0].getSegmentCount()-2);			
					selectedFeature = (IFeature) lastSegment;
				}
				else if (lastSegment instanceof IFile) {
					selectedFile = lastSegment;
				}
				
				if (selectedFile instanceof IFile) {
					IEditorInput fileInput = new FileEditorInput((IFile)selectedFile);
					IEditorPart editor = aPage.findEditor(fileInput);
					if (editor != null) {
						aPage.bringToTop(editor);
					}

					// Caret positioning applies only to source editors and only when a feature was
					// chosen; selecting a file just raises its editor.
					if (editor instanceof OScriptSourceEditor && selectedFeature != null) {
						OScriptSourceEditor sourceEditor = (OScriptSourceEditor)editor;
						try {
							sourceEditor.runWithAST(new ParserTools.ParseFileContinuation() {
								@Override
								public void run(ASTBase aAST, CommonTokenStream aTokenStream) {
									if (aAST != null) {
										FeatureDefinitionFinder definitionFinder = 
												new FeatureDefinitionFinder(
														aAST, 
														selectedFeature.getName());
										Location loc = definitionFinder.getFeatureLocation();
										if (loc != null) {
											// The caret goes to the start index of the feature's
											// definition; a missing AST or a feature that is not
											// found puts it at offset 0.
											pos = loc.getStartIdx();
										}
										else {
											pos = 0;
										}
									}
									else {
										pos = 0;
									}
								}
							});

							// The selection uses whatever pos holds once runWithAST returns, as a
							// zero-length TextSelection that places the caret without highlighting
							// text.
							ISelectionProvider p = sourceEditor.getSelectionProvider();
							if (p != null) {
								p.setSelection(new TextSelection(pos, 0));
							}							
						}
						catch (IOException e) {
							// A read failure is only traced; the editor stays raised and the caret
							// is not moved.
							OclipsePlugin.trace(
									"Exception on OScriptSourceEditor.runWithAST(): " + 
									e.getMessage()
								);
						}
					}
				}
			}
		}
	}
}
