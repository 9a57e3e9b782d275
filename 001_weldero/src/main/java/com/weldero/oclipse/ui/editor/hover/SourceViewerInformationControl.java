package com.weldero.oclipse.ui.editor.hover;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension;
import org.eclipse.jface.text.IInformationControlExtension3;
import org.eclipse.jface.text.IInformationControlExtension5;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Hover control showing plain text in a read-only text viewer, with an optional status line (such
 * as "Press 'F2' for focus") below it. Subclasses may build their own shell, viewer and text in
 * the protected fields; every method works on whatever the fields hold.
 */
public class SourceViewerInformationControl implements IInformationControl, IInformationControlExtension,
		IInformationControlExtension3, IInformationControlExtension5, DisposeListener {

	protected Shell fShell;
	protected StyledText fText;
	protected TextViewer fViewer;
	protected Color fBackgroundColor;

	private Point fMaxSize = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

	/**
	 * @param parent the parent shell
	 * @param isResizable whether the user can resize the control, which then also scrolls
	 * @param statusFieldText text of the status line, or null for none
	 */
	public SourceViewerInformationControl(Shell parent, boolean isResizable, String statusFieldText) {
		fShell = new Shell(parent, SWT.NO_FOCUS | SWT.ON_TOP | SWT.TOOL | (isResizable ? SWT.RESIZE : SWT.NONE));
		initializeColors();
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		fShell.setLayout(layout);
		fShell.setBackground(fBackgroundColor);

		fViewer = new TextViewer(fShell, isResizable ? SWT.V_SCROLL | SWT.H_SCROLL : SWT.NONE);
		fViewer.setEditable(false);
		fText = fViewer.getTextWidget();
		fText.setLayoutData(new GridData(GridData.FILL_BOTH));
		fText.setForeground(fShell.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		fText.setBackground(fBackgroundColor);
		initializeFont();

		if (statusFieldText != null) {
			new Label(fShell, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			Label status = new Label(fShell, SWT.RIGHT);
			status.setText(statusFieldText);
			status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			status.setForeground(fShell.getDisplay().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW));
			status.setBackground(fBackgroundColor);
		}
		addDisposeListener(this);
	}

	/**
	 * Uses the system's tooltip background, which needs no disposing.
	 */
	protected void initializeColors() {
		fBackgroundColor = fShell.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
	}

	protected void initializeFont() {
		fText.setFont(JFaceResources.getFont(JFaceResources.TEXT_FONT));
	}

	@Override
	public void setInformation(String information) {
		fViewer.setDocument(new Document(information == null ? "" : information));
	}

	@Override
	public void setSizeConstraints(int maxWidth, int maxHeight) {
		fMaxSize = new Point(maxWidth, maxHeight);
	}

	@Override
	public Point computeSizeHint() {
		Point size = fShell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		return new Point(Math.min(size.x, fMaxSize.x), Math.min(size.y, fMaxSize.y));
	}

	@Override
	public void setVisible(boolean visible) {
		fShell.setVisible(visible);
	}

	@Override
	public void setSize(int width, int height) {
		fShell.setSize(width, height);
	}

	@Override
	public void setLocation(Point location) {
		fShell.setLocation(location);
	}

	@Override
	public void dispose() {
		if (fShell != null && !fShell.isDisposed()) {
			fShell.dispose();
		}
	}

	@Override
	public void addDisposeListener(DisposeListener listener) {
		fShell.addDisposeListener(listener);
	}

	@Override
	public void removeDisposeListener(DisposeListener listener) {
		fShell.removeDisposeListener(listener);
	}

	/**
	 * Colours and fonts are system or shared ones, so nothing is freed here.
	 */
	@Override
	public void widgetDisposed(DisposeEvent event) {
	}

	@Override
	public void setForegroundColor(Color foreground) {
		fText.setForeground(foreground);
	}

	@Override
	public void setBackgroundColor(Color background) {
		fText.setBackground(background);
	}

	@Override
	public boolean isFocusControl() {
		return fText.isFocusControl();
	}

	@Override
	public void setFocus() {
		fShell.forceFocus();
		fText.setFocus();
	}

	@Override
	public void addFocusListener(FocusListener listener) {
		fText.addFocusListener(listener);
	}

	@Override
	public void removeFocusListener(FocusListener listener) {
		fText.removeFocusListener(listener);
	}

	/**
	 * An empty text, which OScriptTextHover gives when it knows nothing, shows no hover.
	 */
	@Override
	public boolean hasContents() {
		return fText.getCharCount() > 0;
	}

	@Override
	public Rectangle getBounds() {
		return fShell.getBounds();
	}

	@Override
	public Rectangle computeTrim() {
		return fShell.computeTrim(0, 0, 0, 0);
	}

	@Override
	public boolean restoresSize() {
		return false;
	}

	@Override
	public boolean restoresLocation() {
		return false;
	}

	@Override
	public boolean containsControl(Control control) {
		for (Control c = control; c != null; c = c.getParent()) {
			if (c == fShell) {
				return true;
			}
			if (c instanceof Shell) {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean isVisible() {
		return fShell != null && !fShell.isDisposed() && fShell.isVisible();
	}

	/**
	 * Null lets the hover manager use the editor's font for the size constraints.
	 */
	@Override
	public Point computeSizeConstraints(int widthInChars, int heightInChars) {
		return null;
	}

	/**
	 * With focus (F2) the text is shown in a resizable, scrollable control without status line.
	 */
	@Override
	public IInformationControlCreator getInformationPresenterControlCreator() {
		return parent -> new SourceViewerInformationControl(parent, true, null);
	}
}
