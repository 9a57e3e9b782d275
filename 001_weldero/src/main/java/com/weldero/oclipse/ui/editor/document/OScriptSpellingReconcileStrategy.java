package com.weldero.oclipse.ui.editor.document;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.texteditor.spelling.ISpellingProblemCollector;
import org.eclipse.ui.texteditor.spelling.SpellingProblem;
import org.eclipse.ui.texteditor.spelling.SpellingReconcileStrategy;
import org.eclipse.ui.texteditor.spelling.SpellingService;

/**
 * Spell checks OScript source, keeping only the problems found in comments. Names in code and
 * the text of strings are not reported; the comment hover shows what is.
 */
public class OScriptSpellingReconcileStrategy extends SpellingReconcileStrategy {

	public OScriptSpellingReconcileStrategy(ISourceViewer viewer, SpellingService spellingService) {
		super(viewer, spellingService);
	}

	@Override
	protected ISpellingProblemCollector createSpellingProblemCollector() {
		ISpellingProblemCollector collector = super.createSpellingProblemCollector();
		if (collector == null) {
			return null;
		}
		return new ISpellingProblemCollector() {
			@Override
			public void accept(SpellingProblem problem) {
				try {
					if (TextUtilities.getContentType(getDocument(), "__oscript_partitioning", problem.getOffset(), false)
							.endsWith("_comment")) {
						collector.accept(problem);
					}
				} catch (BadLocationException e) {
					// The document changed under the check; the next reconcile reports again.
				}
			}

			@Override
			public void beginCollecting() {
				collector.beginCollecting();
			}

			@Override
			public void endCollecting() {
				collector.endCollecting();
			}
		};
	}
}
