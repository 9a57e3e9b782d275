/*
 * Evaluates a watch expression at once: a new result object evaluates the text against the given
 * debug element and is passed straight to the listener.
 */
package com.weldero.oclipse.debug;

import com.weldero.oclipse.debug.ui.variables.OScriptWatchExpressionResult;

import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IWatchExpressionDelegate;
import org.eclipse.debug.core.model.IWatchExpressionListener;

/**
 * This class is in charge of evaluating watch expressions.
 * 
 */
public class OScriptWatchExpressionDelegate implements IWatchExpressionDelegate {

	@Override
	public void evaluateExpression(String expression, IDebugElement context, IWatchExpressionListener listener) {
		OScriptWatchExpressionResult result = new OScriptWatchExpressionResult();
		// Leading and trailing whitespace is removed before evaluation.
		result.eval(expression.trim(), context);
		listener.watchEvaluationFinished(result);
	}
	

}
