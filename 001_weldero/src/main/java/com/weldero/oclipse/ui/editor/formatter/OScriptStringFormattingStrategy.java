package com.weldero.oclipse.ui.editor.formatter;

import org.eclipse.jface.text.formatter.ContextBasedFormattingStrategy;

/**
 * Definition of ContextBasedFormattingStrategy pulled into a new class.
 */
public class OScriptStringFormattingStrategy extends
		ContextBasedFormattingStrategy {
}
