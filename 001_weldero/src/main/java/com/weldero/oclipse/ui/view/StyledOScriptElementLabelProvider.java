/*
 * Produces styled labels by taking text and images from a wrapped OScriptElementLabelProvider and
 * appending a deprecation note, in the decorations style, after any OSpace in the old format. The
 * listener methods do nothing and isLabelProperty always answers false, so viewers get no
 * property-driven relabeling from this provider. dispose passes through to the wrapped provider.
 */
package com.weldero.oclipse.ui.view;

import com.weldero.oclipse.model.oscript.IOSpace;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

/**
 * Styled labels for OScript elements. OSpaces in the old format
 * get a deprecation decoration after the text.
 * 
 */
public class StyledOScriptElementLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

	/**
	 * Created with no flags turned on, so object and feature names appear unqualified.
	 */
	OScriptElementLabelProvider baseProvider = new OScriptElementLabelProvider();
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStyledLabelProvider#getStyledText(java.lang.Object)
	 */
	@Override
	public StyledString getStyledText(Object element) {
		StyledString s = new StyledString();
		// The base text comes first and the note is appended, so an old-format OSpace named Foo
		// shows "Foo" followed by the styled note.
		s.append(baseProvider.getText(element));
		if (element instanceof IOSpace) {
			IOSpace ospace = (IOSpace)element;
			if (ospace.isOldFormat())
				s.append(Messages.OScriptElement_deprecatedOLLFormat, StyledString.DECORATIONS_STYLER);
		}
		return s;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void addListener(ILabelProviderListener listener) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#dispose()
	 */
	@Override
	public void dispose() {
		// Disposing the base provider releases its workbench label provider; images stay owned by
		// ImageCache and survive this call.
		baseProvider.dispose();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		// Returning false tells the viewer that no property change requires a label update.
		return false;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IBaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
	 */
	@Override
	public void removeListener(ILabelProviderListener listener) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStyledLabelProvider#getImage(java.lang.Object)
	 */
	@Override
	public Image getImage(Object element) {
		// The image comes through the base provider from the shared ImageCache, so this provider
		// must not dispose it.
		return baseProvider.getImage(element);
	}

}
