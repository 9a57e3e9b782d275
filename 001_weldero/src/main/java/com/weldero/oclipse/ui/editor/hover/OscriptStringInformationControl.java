package com.weldero.oclipse.ui.editor.hover;

import com.weldero.hlogger.HLogger;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

/**
 * Hover control for the language editor that shows a read-only text area
 * followed by a list of quick fixes built from the given completion proposals.
 */
public class OscriptStringInformationControl extends
		SourceViewerInformationControl {

	/**
	 * Proposals shown as quick-fix links. The constructor reads its length, so it must not be
	 * null. It is kept so the presenter control can be rebuilt with the same list.
	 */
	ICompletionProposal[] suggestions;
	
	/**
	 * Standard Shell, TextViewer and Text widget initialization.
	 * 
	 * @param parent Shell to attach the control to.
	 * @param suggestions Proposals offered as quick fixes.
	 */
	public OscriptStringInformationControl(Shell parent, ICompletionProposal[] suggestions) {
		// The shell, viewer and text fields below are assigned after the superclass constructor
		// returns, so these are the widgets this control uses.
		super(parent, true, null);
		this.suggestions = suggestions;
		
        // Fixed to false, so the shell style is ON_TOP only and the text widget gets no scroll
        // bars.
        boolean isResizable = false;

		int style = SWT.ON_TOP |
			(isResizable ? SWT.RESIZE : SWT.NONE);

		int textStyle = isResizable ? (SWT.V_SCROLL | SWT.H_SCROLL) : SWT.NONE;

		// NO_FOCUS and TOOL keep the hover window from taking focus away from the editor when it
		// opens.
		fShell = new Shell(parent, SWT.NO_FOCUS | SWT.TOOL | style);
		
		Display display = fShell.getDisplay();
		// Called before fBackgroundColor is first read below.
		initializeColors();
		
		Composite base = fShell;
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		base.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		base.setLayoutData(gd);
		base.setBackground(fBackgroundColor);
		
		fViewer = new TextViewer(base, textStyle);
		fViewer.setEditable(false); // the hover text is read-only
		fText = fViewer.getTextWidget();
		
		// Returning here leaves the control without quick-fix links and without the dispose
		// listener registered at the end.
		if (fText == null) {
			HLogger.getLogger().error("fText is null when creating OscriptStringInformationControl");
			return;
		}
		
		gd = new GridData(GridData.BEGINNING | GridData.FILL_BOTH);
		gd.horizontalIndent = 4;
		gd.verticalIndent = 3;
		fText.setLayoutData(gd);
		
		if (display != null) {
			fText.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		}
		
		fText.setBackground(fBackgroundColor);
		
		initializeFont();
		
		fText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// if the escape key is pressed, close this window
				if(e.character == SWT.ESC) {
					fShell.dispose();
				}
			}
			
			public void keyReleased(KeyEvent e) {
				// Do nothing on key release
			}
		});
		
		// a thin horizontal line above quick fixes
		Label quickFixHLine = new Label(base, SWT.SEPARATOR | SWT.HORIZONTAL | SWT.LINE_DOT);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessHorizontalSpace = true;
		quickFixHLine.setLayoutData(gd);
		quickFixHLine.setBackground(fBackgroundColor);
		
		Composite quickFixPanel = new Composite(base, SWT.NONE);
		layout = new GridLayout(1, false);
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		quickFixPanel.setLayout(layout);
		quickFixPanel.setBackground(fBackgroundColor);
		
		Label quickFixBlurb = new Label(quickFixPanel, SWT.NONE);
		// An empty array still shows the blurb, reading "0 quick fixes available:", with no links
		// after it.
		quickFixBlurb.setText(String.format("%d quick fixes available:", suggestions.length));
		quickFixBlurb.setBackground(fBackgroundColor);
		
		for (int i = 0; i < suggestions.length; i++) {
			
			// Final local, so each link's listener applies its own proposal.
			final ICompletionProposal thisProposal = suggestions[i];
			
			Link quickFixLink = new Link(quickFixPanel, SWT.NONE);
			quickFixLink.setBackground(fBackgroundColor);
			quickFixLink.setText(String.format("  \u2022 <a>%s</a>", thisProposal.getDisplayString()));
			quickFixLink.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
						// The proposal is applied with a null document, and the hover is then
						// hidden rather than disposed.
						thisProposal.apply(null);
						OscriptStringInformationControl.this.setVisible(false);			
				}
			});
			
			
		}
		
		addDisposeListener(this);
	}
	
	/**
	 * Get a new instance of a OscriptStringInformationControl.
	 *
	 * @return New instance of a OscriptStringInformationControl.
	 * @see org.eclipse.jface.text.IInformationControlCreator#getInformationPresenterControlCreator()
	 */
	@Override
	public IInformationControlCreator getInformationPresenterControlCreator() {
		// Every presenter control is built with the same suggestions array as this one.
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				return new OscriptStringInformationControl(parent, suggestions);
			}
		};
	}
}
