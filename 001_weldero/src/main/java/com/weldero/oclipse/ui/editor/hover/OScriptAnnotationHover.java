package com.weldero.oclipse.ui.editor.hover;

import org.eclipse.jface.text.source.DefaultAnnotationHover;

/**
 * Ruler hover listing the messages of the annotations on a line: breakpoints, problems,
 * non-externalized strings and occurrences.
 */
public class OScriptAnnotationHover extends DefaultAnnotationHover {
}
