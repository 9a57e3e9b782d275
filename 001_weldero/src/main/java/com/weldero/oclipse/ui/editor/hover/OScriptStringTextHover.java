package com.weldero.oclipse.ui.editor.hover;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextHoverExtension2;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * This class provides the hover capability for the OScript text viewer.
 * It is used to display the string value of the selected xlate.
 *
 */

public class OScriptStringTextHover implements ITextHover, ITextHoverExtension, ITextHoverExtension2 {

	/**
	 * Returns the HTML hover information for the given text range.
	 * Returns null if there is no required information for the given text range.
	 * @param viewer       The ITextViewer that is querying for help
	 * @param hoverRegion  The IRegion that defines "what" the hover information should
	 *                      be generated for.
	 * @return The HTML hover information, which can be simple non-html string.  Returns
	 *         null if there is no hover information to display for the given region.
	 */
	public String getHoverInfo(ITextViewer viewer, IRegion hoverRegion) {
		// This call also records the hovered offset, which the quick fixes shown in this hover's
		// control then act on.
		return NonNlsQuickAssistProcessor.annotationStringAtOffset(hoverRegion.getOffset());
	}

	/**
	 * Gives the same String as getHoverInfo.
	 */
	public Object getHoverInfo2(ITextViewer viewer, IRegion hoverRegion) {
		return NonNlsQuickAssistProcessor.annotationStringAtOffset(hoverRegion.getOffset());
	}

	/**
	 * Returns the region which should be considered by this hover.
	 * The hover region defines what the hoverInfo, which is supplied, is
	 * normally associated with.
	 * @param viewer  the text viewer for which we are providing hover functionality
	 * @param offset  the zero-based offset into the specified viewer's document
	 * @return the region the specified ITextViewer's range should be considered for this hover,
	 *         or null if there is no annotation at the offset
	 */
	public IRegion getHoverRegion(ITextViewer viewer, int offset) {
		// Null when the offset is in no xlate annotation, so no hover appears elsewhere.
		return NonNlsQuickAssistProcessor.annotationRegionAtOffset(offset);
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
				// The control is given the shared quick-fix proposals, which apply at the offset
				// recorded by the preceding getHoverInfo call.
				return new OscriptStringInformationControl(parent, NonNlsQuickAssistProcessor.quickFixes);
			}
		};
	}
}
