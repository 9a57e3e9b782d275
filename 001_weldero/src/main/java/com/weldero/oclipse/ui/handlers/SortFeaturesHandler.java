/*
 * Sorts the features of the OScript source in the active editor. The command is offered only for
 * an OScriptSourceEditor with no preprocessor directives between features. execute delegates to
 * that editor's sortFeatures, using the activeEditor held by the parent handler.
 */
package com.weldero.oclipse.ui.handlers;

import com.weldero.oclipse.ui.editor.OScriptSourceEditor;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class SortFeaturesHandler extends AbstractOScriptMenuHandler
{
	@Override
	public boolean isEnabled()
	{
		if (activeEditor instanceof OScriptSourceEditor)
		{
			if (((OScriptSourceEditor) activeEditor).hasPreProcDirectivesBetweenFeatures())
				return false;
			else
				return true;
		}
		return false;
	}

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		if (activeEditor instanceof OScriptSourceEditor)
		{
			((OScriptSourceEditor)activeEditor).sortFeatures();
		}
		return null;
	}
}
