package com.weldero.oclipse.search;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.oscript.IFeature;
import com.weldero.oclipse.model.oscript.IOScriptElement;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.IScriptFeature;
import com.weldero.oclipse.ui.editor.EditorUtility;
import com.weldero.oclipse.ui.view.OScriptElementViewPartUtils;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * This class is responsible for rendering the results of an OScript search.
 */
@SuppressWarnings("restriction")
public class OScriptSearchResultPage extends AbstractTextSearchViewPage {

	/**
	 * This is set by whichever viewer is configured, and stays null until then.
	 */
	private IOScriptSearchContentProvider fContentProvider;

	/**
	 * Constructor for the result page.
	 */
	public OScriptSearchResultPage() {
		// Only the flat table layout is enabled, so configureTableViewer is the path in use.
		super(FLAG_LAYOUT_FLAT);
	}

	/**
	 * Constructor for the result page. Only the flat layout is supported.
	 * 
	 * @param supportedLayouts
	 *            - supported layout arguments
	 */
	public OScriptSearchResultPage(int supportedLayouts) {
		// The argument is ignored, so the layout is flat regardless of what the caller asks for.
		super(FLAG_LAYOUT_FLAT);
	}

	/**
	 * TableViewer configuration implementation.
	 */
	@Override
	protected void configureTableViewer(TableViewer viewer) {
		fContentProvider = new OScriptSearchTableContentProvider(this, viewer);
		viewer.setContentProvider(fContentProvider);
		viewer.setLabelProvider(new DecoratingLabelProvider(new OScriptSearchLabelProvider(this), OclipsePlugin.getDefault().getWorkbench().getDecoratorManager()));
	}

	/**
	 * TreeViewer configuration.
	 */
	@Override
	protected void configureTreeViewer(TreeViewer viewer) {
		fContentProvider = new OScriptSearchTreeContentProvider(this, viewer);
		viewer.setContentProvider(fContentProvider);
		viewer.setLabelProvider(new DecoratingLabelProvider(new OScriptSearchLabelProvider(this), OclipsePlugin.getDefault().getWorkbench().getDecoratorManager()));
	}

	/**
	 * Handler for elementsChanged from TableViewer.
	 */
	@Override
	protected void elementsChanged(Object[] objects) {
		// Views can report changes before a viewer is configured, so a null provider is skipped.
		if (fContentProvider != null) {
			fContentProvider.elementsChanged(objects);
		}
	}

	/**
	 * Handler for clear from TableViewer.
	 */
	@Override
	protected void clear() {
		if (fContentProvider != null) {
			fContentProvider.clear();
		}
	}

	/**
	 * Handler for double click in TableViewer. This method is used to identify and react appropriately to a search result of an OScript Object.
	 */
	@Override
	protected void showMatch(Match match, int currentOffset, int currentLength, boolean activate) throws PartInitException {
		// Every match element is cast to IOScriptElement. Any other element type throws
		// ClassCastException here.
		IOScriptElement element = (IOScriptElement) match.getElement();

		if (element instanceof IScriptFeature) {
			try {
				IEditorPart editor = EditorUtility.openInEditor((IScriptFeature) element, true);
				// Offset and length select text only when the opened editor is a text editor.
				// Otherwise the editor is just opened.
				if (editor instanceof ITextEditor) {
					ITextEditor textEditor = (ITextEditor) editor;
					textEditor.selectAndReveal(currentOffset, currentLength);
				}
			} catch (CoreException ex) {
				// The failure is only logged, so the double-click silently does nothing for the
				// user.
				OclipsePlugin.logError("Unable to activate OScriptEditor", ex);
			}
		} else if (element instanceof IOSpaceObject || element instanceof IFeature) {
			// OSpace objects and features have no text editor, so they are revealed in the module
			// view with this id instead.
			OScriptElementViewPartUtils.openInView("com.weldero.oclipse.ui.view.module.ModuleView", element);
		} else {
			// Any other element falls back to the base class behaviour.
			super.showMatch(match, currentOffset, currentLength, activate);
		}
	}
}
