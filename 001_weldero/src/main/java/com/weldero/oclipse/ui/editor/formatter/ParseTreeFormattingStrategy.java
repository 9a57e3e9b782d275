/*
 * Reformats O-Script by parsing the whole document text, walking the resulting tree with a
 * Reformatter, and replacing one span of the document with the reformatter's text. formatterStarts
 * must run before format, because format reads the document, the whole-document flag and the
 * region from the context that formatterStarts stores. The scriptOnly flag chooses between parsing
 * a script body and parsing a full file.
 */
package com.weldero.oclipse.ui.editor.formatter;

import com.weldero.oclipse.OclipseConstants;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.utils.ParserTools;
import com.weldero.oscript.parser.utils.Reformatter;

import java.io.IOException;

import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;
import org.eclipse.jface.text.formatter.IFormattingContext;
import org.eclipse.jface.text.source.ISourceViewer;

/**
 * A formatter that runs on the parse tree instead of incremental regions.
 * The ContextBasedFormattingStrategy derived classes use incremental
 * operation with simple region substitutions.
 */
public class ParseTreeFormattingStrategy extends ContextBasedFormattingStrategy {
	private IFormattingContext context;
	private boolean scriptOnly;

	/**
	 * Constructor
	 * 
	 * @param sourceViewer the viewer where keystrokes are entered
	 * @param scriptOnly parse the source as a script body instead of a whole file
	 */
	public ParseTreeFormattingStrategy(ISourceViewer sourceViewer, boolean scriptOnly) {
		this.scriptOnly = scriptOnly;
	}

	@Override
	public void format() {
		final IDocument medium = (IDocument) context.getProperty("formatting.context.medium"); //$NON-NLS-1$
		final Boolean document = (Boolean) context.getProperty("formatting.context.document"); //$NON-NLS-1$
		// The region is read only when the document flag is false.
		final IRegion region = (IRegion) context.getProperty("formatting.context.region");  //$NON-NLS-1$
		try {
			// ParserTools parses the text and hands the tree and token stream to the continuation
			// below. An IOException from it is logged.
			ParserTools.parsePassThroughFileThen(
					medium.get(),
					scriptOnly ? ParserTools.parseScriptBody : ParserTools.parseFile,
							new ParserTools.ParseFileContinuation() {

								@Override
								public void run(ASTBase ast, CommonTokenStream tokStream) {
									String defaultLineDelimiter = TextUtilities.getDefaultLineDelimiter(medium);

									int regionStart = 0;
									Reformatter reformatter;
									// When formatting the whole document, the reformatter gets no
									// bounds. Otherwise it is limited to the region's offset
									// through offset + length; for example, a region at 40 of
									// length 25 gives bounds 40 and 65.
									if (document) {
										reformatter = new Reformatter(tokStream, defaultLineDelimiter, OclipseConstants.DEFAULT_AUTO_FORMAT_TARGET_COLUMNS);
									} else {
										regionStart = region.getOffset();
										reformatter = new Reformatter(tokStream, defaultLineDelimiter, OclipseConstants.DEFAULT_AUTO_FORMAT_TARGET_COLUMNS,
												regionStart, regionStart + region.getLength());
									}
									ast.accept(reformatter);

									try {
										// The reformatter reports which span of the document its
										// text replaces, so only that span is rewritten.
										int start = reformatter.getStartOffset();
										int end = reformatter.getEndOffset();

										// eliminate leading whitespace when not reformatting the whole file
										if (scriptOnly && regionStart != start) {
											start = regionStart;
											end = regionStart + end - start;
										}
										// An invalid span is logged rather than thrown.
										medium.replace(start, end - start, reformatter.getText());
									} catch (BadLocationException e) {
										OclipsePlugin.log(e);
									}
								}
							}
							);
		} catch (IOException e) {
			OclipsePlugin.log(e);
		}
	}

	@Override
	public void formatterStarts(IFormattingContext context) {
		super.formatterStarts(context);
		this.context = context;
	}
}
