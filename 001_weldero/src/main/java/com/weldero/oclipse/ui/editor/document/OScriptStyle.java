package com.weldero.oclipse.ui.editor.document;

import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;

/**
 * Colour and font style of one kind of source element, as the syntax colouring page edits and
 * stores them. The style holds the SWT.BOLD and SWT.ITALIC bits; the colour is kept as "r,g,b" in
 * the preference store.
 */
public class OScriptStyle {

	private int fStyle;
	private RGB fColor;

	public OScriptStyle(int style, RGB color) {
		fStyle = style;
		fColor = color;
	}

	/**
	 * A colour that is not "r,g,b" becomes black, as in OScriptTextStyleProvider.
	 */
	public OScriptStyle(int style, String color) {
		this(style, StringConverter.asRGB(color, new RGB(0, 0, 0)));
	}

	public boolean isBold() {
		return (fStyle & SWT.BOLD) != 0;
	}

	public void setBold(boolean bold) {
		fStyle = bold ? fStyle | SWT.BOLD : fStyle & ~SWT.BOLD;
	}

	public boolean isItalic() {
		return (fStyle & SWT.ITALIC) != 0;
	}

	public void setItalic(boolean italic) {
		fStyle = italic ? fStyle | SWT.ITALIC : fStyle & ~SWT.ITALIC;
	}

	public RGB getColor() {
		return fColor;
	}

	public void setColor(RGB color) {
		fColor = color;
	}

	/**
	 * @return the colour as "r,g,b", the form the preference store holds
	 */
	public String getColorToString() {
		return StringConverter.asString(fColor);
	}

	/**
	 * @return the SWT style bits, as stored under the style preference keys
	 */
	public int getTextStyle() {
		return fStyle;
	}
}
