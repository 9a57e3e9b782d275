package com.weldero.oclipse.ui.editor.hover;

import com.weldero.cside.util.StringUtils;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.debug.OScriptStackFrame;
import com.weldero.oclipse.debug.ui.variables.OScriptValue;
import com.weldero.oclipse.debug.ui.variables.OScriptVariable;
import com.weldero.oclipse.model.language.OScriptLanguage;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * This class provides the hover capability for the OScript text viewer.
 * It is used to display information about selected OScript elements.
 *
 */

public class OScriptTextHover implements ITextHover, ITextHoverExtension {

	/**
	 * Returns the hover information for the given text range.
	 * @param textViewer   The ITextViewer that is querying for help
	 * @param hoverRegion  The IRegion that defines "what" the hover information should
	 *                      be generated for.
	 * @return The hover information, which can be simple non-html string.  Returns
	 *         an empty string if there is no hover information to display for the given region.
	 */
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		String retval = "";
		OclipsePlugin.trace("getHoverInfo() entered");
		if (hoverRegion != null) {
			try {
				// Zero-length regions also pass, which gives an empty hoveredWord.
				if (hoverRegion.getLength() > -1) {
					String className = null;
					String methodName = null;
					String hoveredWord = textViewer.getDocument().get(hoverRegion.getOffset(),
							hoverRegion.getLength());
					
					try {
						// Get the two characters preceding the word under the cursor.
						String preceeding2Chars = textViewer.getDocument().get(
								hoverRegion.getOffset() - 2, 2);
						if (preceeding2Chars.charAt(1) == '.') {
							// if the preceding character to the word under the cursor is a ".", look
							// for the word before the "."
							methodName = hoveredWord;
							// Offset - 2 is the character before the dot. In "foo.bar", hovering
							// "bar" (offset 4) looks up the word at 2, which is "foo".
							className = getWordAtOffset(textViewer, hoverRegion.getOffset() - 2);
						}
						else {
							className = hoveredWord;
						}
					} catch (BadLocationException e) {
						className = hoveredWord;
					}
					
					String description;
					if(methodName != null) {
						description = OScriptLanguage.getClassMethodDescription(className, methodName);
					}
					else {
						description = OScriptLanguage.getClassDescription(className);
					}
					
					// With no language description, it falls back to the value of a matching
					// variable in the suspended debugger.
					if(description == null) {
						// Check to see if we're debugging. 
						ILaunchManager mgr = DebugPlugin.getDefault().getLaunchManager();
						for(ILaunch launch : mgr.getLaunches()) {
							IDebugTarget target = launch.getDebugTarget();
							if(target instanceof OScriptDebugTarget) {
								OScriptDebugTarget dbgTarget = (OScriptDebugTarget)target;
								if(dbgTarget.isSuspended()) {
									try {
										// Get the current debug context
										IAdaptable stack = DebugUITools.getDebugContext();
										
										if(stack instanceof OScriptStackFrame) {
											OScriptStackFrame frame = (OScriptStackFrame) stack;
											String value = findVariable(frame, className, methodName);
											if(value != null) {
												retval = hoveredWord + " = \n" + value;
												break; // found the current variable
											}
										}										
									} catch (DebugException e) {
										OclipsePlugin.log(e);
									}
								}
								// Only the first OScriptDebugTarget is examined; the loop ends
								// here whether or not it is suspended or has a match.
								break;
							}
						}
					}
					else {
						retval = StringUtils.getDisplayString(description.trim());
					}
				}
			} catch (BadLocationException e) {
			}
		}
		// Returns an empty string, never null, when nothing is found.
		return retval;
	}

	/**
	 * Returns the region which should be considered by this hover.
	 * The hover region defines what the hoverInfo, which is supplied, is
	 * normally associated with.
	 * @param textViewer  the text viewer for which we are providing hover functionality
	 * @param offset      the zero-based offset into the specified viewer's document
	 * @return the region the specified ITextViewer's range should be considered for this hover,
	 *         or null if the offset is invalid
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset) {
		IRegion region;
		try {
			// Reading past the document end throws here, giving a null region and no hover.
			region = findWord(textViewer.getDocument(), offset);
		} catch (BadLocationException e) {
			region = null;
		}
		return region;
	}

	/**
	 * Returns the IInformationControlCreator that will be used to display the hover's
	 * defined region, and hover information.
	 * @return  An IInformationControlCreator that will be used to create the
	 *           IInformationControl which display the hover content.
	 */
	public IInformationControlCreator getHoverControlCreator() {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new SourceViewerInformationControl(parent, false, EditorsUI.getTooltipAffordanceString());
			}
		}; 
	}

	/**
	 * Scans backward and forward from the offset over identifier characters. In "a foo b" at
	 * offset 3, start stops on the space at 1 and end on the space at 5, giving the region (2, 3),
	 * which is "foo".
	 */
	private IRegion findWord(IDocument document, int offset) throws BadLocationException {
		IRegion retval = null;
		int start = Integer.MIN_VALUE;
		int end = Integer.MIN_VALUE;
		int pos, length;
		for(pos = offset; pos >= 0; pos--) {
			char c = document.getChar(pos);
			if(!Character.isUnicodeIdentifierPart(c)) {
				break;
			}
		}
		start = pos;
		
		for(pos = offset, length = document.getLength(); pos < length; pos++) {
			char c = document.getChar(pos);
			if(!Character.isUnicodeIdentifierPart(c)) {
				break;
			}
		}
		end = pos;
		
		if(start > Integer.MIN_VALUE && end > Integer.MIN_VALUE) {
			if(start == offset && end == offset) {
				// the user put the cursor in a non-word
				retval = new Region(offset, 0);
			}
			else if(start == offset) {
				// the user put the cursor before a word
				retval = new Region(start, end - start);
			}
			else {
				// start is the index of the delimiter before the word (or -1 at the document
				// start), so the word begins one after it, and end is exclusive.
				retval = new Region(start + 1, end - start - 1);
			}
		}
		
		return retval;
	}
	
	private String getWordAtOffset(ITextViewer textViewer, int offset) throws BadLocationException {
		IDocument document = textViewer.getDocument();
		IRegion wordRegion = findWord(document, offset);
		return document.get(wordRegion.getOffset(), wordRegion.getLength());
	}
	
	/**
	 * Names are matched case-insensitively. If a matching container lacks the child, the search
	 * goes on to later variables, and it returns null when nothing matches.
	 */
	private String findVariable(OScriptStackFrame stackFrame, String container, String child) throws DebugException {
		long start = System.nanoTime();
		for(IVariable variable : stackFrame.getVariables()) {
			if(variable.getName().equalsIgnoreCase(container)) {
				if(variable instanceof OScriptVariable) {	
					if(child != null) {
						// deal with a child variable if we're searching for something like foo.bar
						for(IVariable subvariable : ((OScriptVariable)variable).getValue().getVariables()) {
							if(subvariable.getName().equalsIgnoreCase(child)) {
								OclipsePlugin.trace("OScriptTextHover.findVariable( " + 
										container + ", " + child + ": " + 
										String.valueOf(System.nanoTime() - start) + 
										" ns, (sub)variable found");
								return getFormattedValue(((OScriptVariable)subvariable).getValue());
							}
						}
					}
					else {
						OclipsePlugin.trace("OScriptTextHover.findVariable( " + 
								container + ", " + child + ": " + 
								String.valueOf(System.nanoTime() - start) + 
								" ns, variable found");
						return getFormattedValue(((OScriptVariable)variable).getValue());
					}
				}
				else {
					OclipsePlugin.trace("OScriptTextHover.findVariable( " + 
						container + ", " + child + ": " + 
						String.valueOf(System.nanoTime() - start) + 
						" ns, variable found, but no OScriptVariable");
					// resort to calling the value directly. Won't be as nice as our
					// variable, but at least we get something
					return variable.getValue().getValueString();
				}
			}
		}
		OclipsePlugin.trace("OScriptTextHover.findVariable( " + 
				container + ", " + child + ": " + 
				String.valueOf(System.nanoTime() - start) + 
				" ns, variable not found");
		return null;
	}
	
	/**
	 * A value with children becomes one tab-indented "name = detail" line per OScriptVariable
	 * child, and other children are skipped. A value without children gives its detail string.
	 */
	private String getFormattedValue(OScriptValue value) throws DebugException  {
		if(value.hasVariables()) {
			StringBuilder sb = new StringBuilder();
			
			for(IVariable childVar : value.getVariables()) {
				if(childVar instanceof OScriptVariable) {
					sb.append("\t");
					sb.append(childVar.getName());
					sb.append(" = ");
					sb.append(((OScriptVariable)childVar).getValue().getDetailString());
					sb.append("\n");
				}
			}
			return sb.toString();
		}
		
		return value.getDetailString();
	}
}
