/*
 * Removes unused variables from the OScript source in the active editor by rewriting the whole
 * document. isEnabled allows the command only when the parent handler's activeEditor is an
 * OScriptSourceEditor and an OSpace element is selected. execute parses the current text and lets
 * a RemoveUnusedVars visitor walk the AST, recording its edits in a SingleChangeMaker built from
 * that same text. It then replaces the document contents with the edited result.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.editor.AbstractOclipseTextEditor;
import com.weldero.oclipse.ui.editor.OScriptSourceEditor;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.utils.ParserTools;
import com.weldero.oscript.parser.utils.SingleChangeMaker;
import com.weldero.oscript.tools.RemoveUnusedVars;

import java.io.IOException;

import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class RemoveUnusedVariablesHandler extends AbstractOScriptMenuHandler
{
	@Override
	public boolean isEnabled()
	{
		if(activeEditor instanceof OScriptSourceEditor && selectedOSpaceElement != null)
			return true;
		else
			return false;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		IEditorPart editorPart = HandlerUtil.getActiveEditorChecked(event);
		ITextEditor textEditor = (ITextEditor) editorPart;
		if (textEditor == null)
			throw new ExecutionException(Messages.EditorActionHandler_unableToFindEditor);
		IDocumentProvider documentProvider = textEditor.getDocumentProvider();		
		final IDocument document = documentProvider.getDocument(textEditor.getEditorInput());
		AbstractOclipseTextEditor editor = (AbstractOclipseTextEditor)textEditor;
		// The editor input must be modifiable before any parsing starts; otherwise the command
		// fails and the document is left untouched.
		if (!editor.validateEditorInputState())
			throw new ExecutionException(Messages.EditorActionHandler_unableToValidateEditorState);
		
		final String contents = document.get();
		
		try {
			ParserTools.parseFileThen(
				contents,
				ParserTools.parseFile,
				new ParserTools.ParseFileContinuation()
				{
					public void run(ASTBase ast, CommonTokenStream tokStream)
					{
						// The change maker starts from the exact string that was parsed, so
						// positions taken from tokStream match the text being edited.
						SingleChangeMaker changeMaker = new SingleChangeMaker(contents);
						RemoveUnusedVars remover = new RemoveUnusedVars(changeMaker, tokStream);
						ast.accept(remover);
						document.set(changeMaker.getContents());
					}
				}
			);
		} catch (IOException e) {
			// A parse-time I/O failure is only logged, and the document keeps its old contents.
			OclipsePlugin.log(e);			
		}		
		return null;
	}
}
