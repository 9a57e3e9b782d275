package com.weldero.oclipse.ui.editor.document;

import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

/**
 * Rebuilds the editor's AST, and with it the outline, folding and non-externalized string
 * annotations, when the document has been opened or changed. It runs on the reconciler thread.
 */
public class OScriptReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

	private final AbstractOclipseTextEditor fEditor;
	private IDocument fDocument;

	public OScriptReconcilingStrategy(AbstractOclipseTextEditor editor) {
		fEditor = editor;
	}

	@Override
	public void setDocument(IDocument document) {
		fDocument = document;
	}

	@Override
	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		reconcile(subRegion);
	}

	/**
	 * The whole document is parsed whatever the region, because script feature editors parse only
	 * the region they are given.
	 */
	@Override
	public void reconcile(IRegion partition) {
		fEditor.updateAST(fDocument, new Region(0, fDocument.getLength()));
	}

	@Override
	public void setProgressMonitor(IProgressMonitor monitor) {
	}

	/**
	 * Builds the first AST as soon as the editor has its document, before any edit.
	 */
	@Override
	public void initialReconcile() {
		reconcile(null);
	}
}
