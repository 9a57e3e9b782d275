/*
 * Offers quick-assist proposals for "com.weldero.cside.xlateConversionAnnotation" annotations in
 * the active Oclipse editor. The proposals open the xlate dialog, tag the line with a numbered
 * $NON-NLS-n$ comment, tag the whole document, or open the editor preference page. They share one
 * static annotationOffset. The hover lookup or computeQuickAssistProposals must record that offset
 * before a proposal's apply runs. Annotation lookup scans the active editor's annotation model and
 * matches offsets at either end of an annotation.
 */
package com.weldero.oclipse.ui.editor.hover;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.ast.OScriptAST;
import com.weldero.oscript.parser.OScriptLexer;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.Token;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.AnnotationModel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Quick assist for annotations of type "com.weldero.cside.xlateConversionAnnotation". The
 * proposals act on the static annotationOffset, which the string hover or the quick assist
 * records.
 */
public class NonNlsQuickAssistProcessor implements IQuickAssistProcessor {

	/**
	 * Matches a whole string token with only whitespace between its quotes, such as "" or ' ';
	 * such literals are left out of the NON-NLS count.
	 */
	private static final Pattern emptyQuotePattern = Pattern.compile("['\"]\\s*['\"]");

	/**
	 * The same array is passed to the string hover's information control, so its order is the
	 * order in which the fixes are listed there.
	 */
	public static ICompletionProposal[] quickFixes = new ICompletionProposal[] {
			new NonNlsResolution() {
				public String getDisplayString() {
					return "Open the 'New Xlate' dialog (Ctrl-T)";
				}

				public void apply(IDocument document) {
					AbstractOclipseTextEditor editor= getActiveOclipseEditor();
					if( editor!=null ) {
						Control control= editor.getAdapter(Control.class);
						if( control instanceof StyledText ) {
							StyledText text = (StyledText)control;
							Point oldPoint = text.getSelection();
							// The offset is -1 until recorded. One past the annotation start puts
							// the caret inside the string before xlateSelection runs.
							if ( annotationOffset >= 0 )
								text.setCaretOffset(annotationOffset+1);
							editor.xlateSelection();
							// Restores the user's selection after the xlate action has used the
							// moved caret.
							text.setSelection(oldPoint);
						}
					}
				}
			},
			new NonNlsResolution() {
				public String getDisplayString() {
			        return "Add a $NON-NLS-#$ tag to this line";
				}
				public void apply(IDocument document) {
					// A null argument falls back to the active editor's document; if that is also
					// missing, nothing is changed.
					if( document == null )
						document = getActiveDocument();
					if ( document == null ) {
						HLogger.getLogger().error("null document");
						return;
					}

					try {
						// An offset outside the document, including the initial -1, makes these
						// calls throw BadLocationException, which is logged below.
						int lineOfInterest= document.getLineOfOffset(annotationOffset);
				        IRegion lineRegion= document.getLineInformation(lineOfInterest);
				        String lineText= document.get( lineRegion.getOffset(), lineRegion.getLength() );

						// Only this line is lexed, so token start indexes are relative to the line
						// start, which is why lineRegion's offset is added when comparing.
						OScriptAST ast= OScriptAST.create(lineText, OScriptAST.ParseMethod.EXPRESSION);
						List<Token> tokens= ast.getTokenStream().getTokens();
						Iterator<Token> iter= tokens.iterator();
						int stringCount= 0;
						boolean found= false;
						while( iter.hasNext() ) {
							Token thisToken= iter.next();
							if( thisToken.getType() == OScriptLexer.STR ) {
								String contents= thisToken.getText();
								// The count runs before the offset check, so it includes the
								// annotated string itself. Example: for x = "a" + "" + "b"
								// annotated at "b", "a" gives 1, "" is skipped and "b" gives 2,
								// producing $NON-NLS-2$.
								if ( contents.charAt(0)!='`' && !emptyQuotePattern.matcher(contents).matches() )
									++stringCount;
							}
							if( annotationOffset == lineRegion.getOffset()+thisToken.getStartIndex() ) {
								found= true;
								break;
							}
						}
						// The recorded offset must equal a token's start exactly; otherwise the
						// document is left unchanged.
						if( !found )
							return;

						// getLineInformation's length excludes the line delimiter, so the tag goes
						// at the end of the text, before the newline.
						document.replace(lineRegion.getOffset()+lineRegion.getLength(), 0, String.format(" //$NON-NLS-%d$", stringCount));
					} catch (BadLocationException e) {
						HLogger.getLogger().error(e);
					}
				}
			},
			new NonNlsResolution() {
				public String getDisplayString() {
			        return "Add a $DISABLE-NON-NLS$ tag to this document";
				}
				public void apply(IDocument document) {
					if( document == null )
						document = getActiveDocument();
					if ( document == null ) {
						HLogger.getLogger().error("null document");
						return;
					}

					try {
						// Inserted at offset 0, followed by the platform line separator from %n.
						document.replace(0, 0, String.format("//$DISABLE-NON-NLS$%n") );
					} catch (BadLocationException e) {
						HLogger.getLogger().error(e);
					}
				}
			},
			new NonNlsResolution() {
				private static final String PREF_PAGE_ID="com.weldero.oclipse.ui.preferences.OScriptEditorPreferencePage";

				public String getDisplayString() {
			        return "Disabling 'Check for non-Xlated strings' preference";
				}
				public void apply(IDocument document) {
					// Leaves the document untouched; it only opens the preference dialog, filtered
					// to that single page.
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, PREF_PAGE_ID,
						new String[] {PREF_PAGE_ID}, null);
					dialog.open();
				}
			}
	};

	/**
	 * Set by annotationStringAtOffset, to the hovered offset, and by computeQuickAssistProposals,
	 * to the start of the annotation at the caret. It stays -1 until then.
	 */
	private static int annotationOffset= -1;

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.quickassist.IQuickAssistProcessor#canAssist(org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext)
	 */
	public boolean canAssist(IQuickAssistInvocationContext ctx) {
		// True only when the invocation offset falls inside an xlate annotation of the active
		// editor.
		if (annotationRegionAtOffset(ctx) != null) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.quickassist.IQuickAssistProcessor#canFix(org.eclipse.jface.text.source.Annotation)
	 */
	public boolean canFix(Annotation annotation) {
		// Any annotation is accepted; the actual filtering happens in canAssist and
		// computeQuickAssistProposals.
		return true;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.quickassist.IQuickAssistProcessor#computeQuickAssistProposals(org.eclipse.jface.text.quickassist.IQuickAssistInvocationContext)
	 */
	public ICompletionProposal[] computeQuickAssistProposals(IQuickAssistInvocationContext ctx) {
		IRegion region = annotationRegionAtOffset(ctx);
		if (region != null) {
			// Records the annotation start, so the proposals act on where the string begins rather
			// than on the caret.
			annotationOffset = region.getOffset();
			return quickFixes;
		}
		// Null means there are no proposals when the offset is outside every xlate annotation.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.text.quickassist.IQuickAssistProcessor#getErrorMessage()
	 */
	public String getErrorMessage() {
		return null;
	}

	private IRegion annotationRegionAtOffset(IQuickAssistInvocationContext ctx) {
		return annotationRegionAtOffset( ctx.getOffset() );
	}

	/**
	 * Returns the first matching annotation in iterator order. Both ends are inclusive: an
	 * annotation at offset 10 with length 5 matches offsets 10 through 15.
	 */
	public static IRegion annotationRegionAtOffset(int offset) {
		AbstractOclipseTextEditor editor = getActiveOclipseEditor();
		if (editor == null) {
			return null;
		}
		IDocumentProvider documentProvider = editor.getDocumentProvider();
		IEditorInput editorInput = editor.getEditorInput();
		IDocument doc = documentProvider.getDocument(editorInput);
		// The cast requires the provider's model to be an AnnotationModel. connect attaches it to
		// the document before positions are read.
		AnnotationModel model = (AnnotationModel)documentProvider.getAnnotationModel(editorInput);
		model.connect(doc);
		Iterator<?> iter = model.getAnnotationIterator();
		while (iter.hasNext()) {
			Annotation annotation = (Annotation)iter.next();
			if (annotation.getType().equals("com.weldero.cside.xlateConversionAnnotation")) {
				Position pos = model.getPosition(annotation);
				int start = pos.offset;
				int stop = pos.length + start;
				if(start <= offset && stop >= offset) {
					return new Region(pos.offset, pos.length);
				}
			}
		}
		return null;
		}

	/**
	 * Same scan as annotationRegionAtOffset, but it returns the annotation's text and records the
	 * hovered offset rather than the annotation start.
	 */
	public static String annotationStringAtOffset(int offset) {
		AbstractOclipseTextEditor editor= getActiveOclipseEditor();
		if (editor == null) {
			return null;
		}
		IDocumentProvider documentProvider = editor.getDocumentProvider();
		IEditorInput editorInput = editor.getEditorInput();
		IDocument doc = documentProvider.getDocument(editorInput);
		AnnotationModel model = (AnnotationModel)documentProvider.getAnnotationModel(editorInput);
		model.connect(doc);
		Iterator<?> iter = model.getAnnotationIterator();
		while (iter.hasNext()) {
			Annotation annotation = (Annotation)iter.next();
			if (annotation.getType().equals("com.weldero.cside.xlateConversionAnnotation")) {
				Position pos = model.getPosition(annotation);
				int start = pos.offset;
				int stop = pos.length + start;
				if(start <= offset && stop >= offset) {
					annotationOffset= offset;
					return annotation.getText();
				}
			}
		}
		return null;
	}

	/**
	 * Uses the first window when none is active. Returns null when there are no windows, no active
	 * page, or the active editor is not an AbstractOclipseTextEditor.
	 */
	private static AbstractOclipseTextEditor getActiveOclipseEditor() {
	    IWorkbench workbench= PlatformUI.getWorkbench();
		IWorkbenchWindow workbenchWindow= workbench.getActiveWorkbenchWindow();
		if( workbenchWindow == null ) {
			if( workbench.getWorkbenchWindowCount() == 0 )
				return null;
			workbenchWindow = workbench.getWorkbenchWindows()[0];
		}

		IWorkbenchPage workbenchPage= workbenchWindow.getActivePage();
		if( workbenchPage == null )
			return null;

		IEditorPart editor= workbenchPage.getActiveEditor();
		if( editor instanceof AbstractOclipseTextEditor )
			return (AbstractOclipseTextEditor)editor;
		return null;
	}

	/**
	 * Each step is null-checked, so callers only need to test the result.
	 */
	private static IDocument getActiveDocument() {
		AbstractOclipseTextEditor editor= getActiveOclipseEditor();
		if( editor != null ) {
			IDocumentProvider documentProvider= editor.getDocumentProvider();
			if( documentProvider != null ) {
				IEditorInput editorInput= editor.getEditorInput();
				if( editorInput != null ) {
					return documentProvider.getDocument(editorInput);
				}

			}
		}
		return null;
	}
}
