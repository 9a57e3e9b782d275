/*
 * Shows the externalize-strings candidates in an editable JFace table, as the shared base for the
 * concrete dialogs. configureShell fills the static fonts, colors, images and measuring GC once,
 * and every later dialog reuses them. It must run before createTablePanel, which measures with gc
 * and paints with those resources. createTablePanel builds the line-number and checkbox columns; a
 * subclass adds its own columns and sets valueColumn to the column that takes spare width on
 * resize. The label providers paint cells from each candidate's values and tooltips, and the
 * editors write user changes back through setValue.
 */
package com.weldero.oclipse.ui.dialogs;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.dialogs.ExternalizeStringsCandidate.Column;
import com.weldero.oclipse.ui.editor.OScriptEditorMessages;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorDeactivationEvent;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/* Common UI for the Externalize Strings dialogs.
 */

public class ExternalizeStringsDialog extends Dialog {

	// What we display in the table
	protected List<ExternalizeStringsCandidate> candidates;
	
	// For styling
	protected static Font  regularFont = null, boldFont=null, italicFont=null, boldItalicFont=null;
	/**
	 * Like the fonts, these are static: they are shared by every dialog instance and created only
	 * in the first configureShell call.
	 */
	protected static Color darkRed = null, lightRed=null, grey=null, black=null;
	protected static Image CHECKED=null, UNCHECKED=null, DROP_DOWN=null;
	/**
	 * A display-level GC used only to measure line-number text when the line-number column is
	 * sized.
	 */
	protected static GC gc=null;

	/**
	 * Null until createTablePanel runs; the resize listener and the select-all links both depend
	 * on it.
	 */
	protected TableViewer table;
	
	// Are we including xlations
	protected boolean includeXlate;
	
	// Particulars of the concrete dialog, set by subclass
	protected int valueColumn;

	/**
	 * Keeps the caller's list as the model; the table shows an array copy taken in
	 * createTablePanel.
	 */
	protected ExternalizeStringsDialog(Shell parentShell, List<ExternalizeStringsCandidate> _candidates) {
		super(parentShell);
		candidates = _candidates;
	}

	/**
	 * Resizing the shell resizes the table panel, which fires TableResizeControlAdapter to widen
	 * the value column.
	 */
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Externalize Strings");
		// Sets a floor on the shell size so the fixed columns and the button bar stay visible.
		shell.setMinimumSize(730, 250);
		
		// Initialize font stuff once
		if (regularFont==null) {
			// The whole block is guarded only by regularFont being null, so each static below is
			// set once per class load, together with the fonts.
			Display d = shell.getDisplay();
			gc = new GC(d);
            regularFont = d.getSystemFont();
            boldFont = FontDescriptor.createFrom(regularFont).setStyle(SWT.BOLD).createFont(d);
            italicFont = FontDescriptor.createFrom(regularFont).setStyle(SWT.ITALIC).createFont(d);
            boldItalicFont = FontDescriptor.createFrom(regularFont).setStyle(SWT.ITALIC | SWT.BOLD).createFont(d);
            
            // The two custom colors mark empty values: darkRed for text and lightRed for the cell
            // background.
            darkRed = new Color(d, 206, 0, 0);
            lightRed =  new Color(d, 250, 192, 196);
            // System colors come from the display rather than being created here.
            grey = d.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
            black = d.getSystemColor(SWT.COLOR_BLACK);
            // Images for the checkbox states and the drop-down marker, drawn by the owner-draw
            // label providers.
            CHECKED = OclipsePlugin.getImageDescriptor("icons/xlateTableSelect_checked.png").createImage();
            UNCHECKED = OclipsePlugin.getImageDescriptor("icons/xlateTableSelect_unchecked.png").createImage();
            DROP_DOWN = OclipsePlugin.getImageDescriptor("icons/xlateTable_dropDown.png").createImage();
		}
	}
	
	/**
	 * Builds the viewer and its first two columns (index 0 line number, index 1 checkbox), so
	 * subclass columns start at index 2.
	 */
	protected void createTablePanel(Composite parent) {
		// Basic style for the panel holding the table 

		Composite tableComp = new Composite(parent, SWT.NONE);
		tableComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tableComp.setLayout(new FillLayout());
		// Resize the value column when the panel is resized
		tableComp.addControlListener(new TableResizeControlAdapter(tableComp));
		// HIDE_SELECTION and NO_FOCUS keep the table from drawing its own selection highlight over
		// the owner-drawn cells.
		table = new TableViewer(tableComp, SWT.FULL_SELECTION 
                                              | SWT.HIDE_SELECTION | SWT.NO_FOCUS | SWT.BORDER);
        table.setContentProvider( ArrayContentProvider.getInstance());
        // toArray copies the list, so later additions to candidates appear only after setInput is
        // called again, not after refresh.
        table.setInput(candidates.toArray());
        table.getTable().setLinesVisible(true);
        table.getTable().setHeaderVisible(true);
        ColumnViewerToolTipSupport.enableFor(table);
        Table containedTable = table.getTable();
        // Show the selected candidate in the editor
        containedTable.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event evt) {
				// Each row's data is its candidate, so selecting a row moves the editor selection
				// to that candidate's offset and length.
				ExternalizeStringsCandidate thisRow = (ExternalizeStringsCandidate) evt.item.getData();
		        thisRow.parentPage.selectAndReveal(thisRow.offset, thisRow.length);
			}
		});

        // Set up table columns		
        TableViewerColumn viewerColumn = new TableViewerColumn(table, SWT.NONE);
        viewerColumn.getColumn().setText(OScriptEditorMessages.Externalize_LineNo);
        // Get width of widest line
        int rowWidth = 20 + gc.stringExtent(""+candidates.get(candidates.size()-1).lineNumber).x;
        viewerColumn.getColumn().setWidth(rowWidth); 
        viewerColumn.setLabelProvider(new LineNumberLabelProvider());
        
        viewerColumn = new TableViewerColumn(table, SWT.NONE);
        viewerColumn.getColumn().setText(OScriptEditorMessages.Externalize_CheckBox);
        // A fixed 22 pixels fits the centered checkbox image painted by CheckBoxLabelProvider.
        viewerColumn.getColumn().setWidth(22); 
        viewerColumn.setLabelProvider(new CheckBoxLabelProvider());
        // Clicking a cell in this column activates CheckBoxCellEditor, which toggles the
        // candidate's CHECK_BOX value.
        viewerColumn.setEditingSupport(new CheckBoxEditor(table, Column.CHECK_BOX));
	}
	
	/**
	 * Adds Select All and Unselect All links; both act on the whole candidates list, including
	 * rows hidden by a filter.
	 */
	protected void createSelectUnselectAllPanel(Composite parent) {
		Composite toReturn = new Composite(parent, SWT.NONE);
		RowLayout panelLayout = new RowLayout();
		panelLayout.wrap = true;
		panelLayout.pack = true;
		panelLayout.justify = false;
		toReturn.setLayout(panelLayout);
		GridData gridData = new GridData();
		gridData.horizontalSpan = 1;
		gridData.horizontalAlignment = GridData.FILL;
		toReturn.setLayoutData(gridData);
		Link selectAll = new Link(toReturn, SWT.NONE);
		selectAll.setText(OScriptEditorMessages.Externalize_SelAll);
		selectAll.addSelectionListener(new SelectUnselectSelectionListener(true));
		Link unselectAll = new Link(toReturn, SWT.NONE);
		unselectAll.setText(OScriptEditorMessages.Externalize_UnselAll);
		unselectAll.addSelectionListener(new SelectUnselectSelectionListener(false));
	}	
	
	/**
	 * Sets CHECK_BOX on every candidate, except that a translation candidate that started as a
	 * translation is changed only when includeXlate is true.
	 */
	private class SelectUnselectSelectionListener implements SelectionListener {
		boolean valueToSet;
		public SelectUnselectSelectionListener(boolean _valueToSet) {
			valueToSet = _valueToSet;
		}
		public void widgetDefaultSelected(SelectionEvent event) {}

		public void widgetSelected(SelectionEvent event) {
			for (ExternalizeStringsCandidate thisRow : candidates) {
				if (thisRow instanceof ExternalizeStringsCandidateXlate) {
					if (includeXlate || !((ExternalizeStringsCandidateXlate)thisRow).wasInitiallyAnXlate()) {
						thisRow.setValue( Column.CHECK_BOX, valueToSet);
					}
				} else {
					thisRow.setValue( Column.CHECK_BOX, valueToSet);
				}
			}
			// setValue changes only the model, so the viewer must refresh to repaint the
			// checkboxes.
			table.refresh();
		}
	}
	
	/**
	 *  Listen to resize events, adjust the value column
	 */
	private class TableResizeControlAdapter extends ControlAdapter {
		Composite tableComp;
		public TableResizeControlAdapter(Composite _tableComp) {
			tableComp = _tableComp;
		}
		
		/**
		 * Gives the value column whatever width the other columns leave free. For example, with a
		 * client width of 800 and a border of 1, 798 remains; minus a 40-pixel line column and the
		 * 22-pixel checkbox, 736; if a 17-pixel scrollbar is needed, 736 - 21 = 715.
		 */
		public void controlResized(ControlEvent e) {
    		Table inner = table.getTable();
   	
        	// Figure out how much space we actually have for all the columns, and give it to the value col
        	Point preferredSize = inner.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        	Rectangle parentArea = tableComp.getClientArea();
        	int availableWidth = parentArea.width - 2*inner.getBorderWidth();	
        	for (int i = 0; i != inner.getColumnCount(); ++i) {
        		if (i != valueColumn) {
        			availableWidth -= inner.getColumn(i).getWidth();
        		}
        	}
        	// Make sure we leave room for the vertical scrollbar if needed
        	if (preferredSize.y > parentArea.height + inner.getHeaderHeight()){
        	    // The scrollbar is assumed to be showing when the table's preferred height is more
        	    // than the client height plus the header height.
        	    availableWidth -= (4 + inner.getVerticalBar().getSize().x);
        	}
        	// A zero or negative remainder leaves the value column's width unchanged.
        	if (availableWidth > 0) {
        		inner.getColumn(valueColumn).setWidth(availableWidth);
        	}
		}
	}
	
	// For the checkbox column
	protected class CheckBoxLabelProvider extends OwnerDrawLabelProvider {
		
		/**
		 * Measuring is empty, so row height stays whatever the table itself computes.
		 */
		protected void measure(Event event, Object element) {}	

		/**
		 * Fills the cell grey and centers the image. In a 22x18 cell with a 16x16 image, the width
		 * becomes 11-8=3 and the height 9-8=1, so the image is drawn at x+3, y+0 after the
		 * one-pixel upward shift.
		 */
		protected void paint(Event event, Object element) {
			Image img = UNCHECKED;
			if (((ExternalizeStringsCandidate)element).isChecked()) {
				img = CHECKED;
			}
			// The images are null until configureShell has run, in which case nothing is painted.
			if (img!=null) {
				Rectangle bounds = ((TableItem)event.item).getBounds(event.index);
				int x, y;
				event.gc.setBackground(grey);
				event.gc.fillRectangle(bounds);
				Rectangle imgBounds = img.getBounds();
				bounds.width /= 2;
				bounds.width -= imgBounds.width / 2;
				bounds.height /= 2;
				bounds.height -= imgBounds.height / 2;
				x = bounds.width > 0 ? bounds.x + bounds.width : bounds.x;
				y = bounds.height > 0 ? bounds.y + bounds.height : bounds.y;				
				event.gc.drawImage(img, x, y-1);
			}
		}
	}
	
	// Line number label provider - this just draws the little box w/ the line #
	protected class LineNumberLabelProvider extends OwnerDrawLabelProvider {
		
		protected void measure(Event event, Object element) {}	

		/**
		 * Paints the line number on a grey box, right-aligned so that the text ends 5 pixels
		 * before bounds.width.
		 */
		protected void paint(Event event, Object element) {
			String lineNumber = ""+((ExternalizeStringsCandidate)element).lineNumber;
			Rectangle bounds = ((TableItem)event.item).getBounds(event.index);
			if (lineNumber != null) {
				event.gc.setForeground(black);
				event.gc.setBackground(grey);
				event.gc.fillRectangle(bounds);
				Point p = event.gc.textExtent(lineNumber);
				event.gc.drawString(lineNumber, bounds.width - (p.x+5), bounds.y);
			}
		}
	}
	
	// For the dropdown field (only used for xlation)
	protected class DropDownLabelProvider extends OwnerDrawLabelProvider {
		Column column;
		public DropDownLabelProvider(Column _column) {
			column = _column;
		}
		protected void measure(Event event, Object element) {}	

		protected void paint(Event event, Object element) {
			Rectangle bounds = ((TableItem)event.item).getBounds(event.index);
			// The right-hand square, one cell height wide, holds the drop-down marker. For a
			// 200x20 cell with a 12-pixel image, rectangleOffset is 180 and imageOffset is 4, so
			// the image is drawn at x+185, y+4.
			int rectangleOffset = bounds.width - bounds.height;
			int imageOffset = (bounds.height - DROP_DOWN.getBounds().width)/2;
			if (hasChanged(element)) {
				if (wasXlate(element)) {
					event.gc.setFont(boldItalicFont);
				} else {
					event.gc.setFont(boldFont);
				}
			} else if (wasXlate(element)) {
				event.gc.setFont(italicFont);
			} else {
				event.gc.setFont(regularFont);				
			}
			event.gc.setForeground(black);
			String currentValue = getText(element);
			// An empty or null value is shown as a lightRed cell with no text; any other value is
			// drawn transparently 5 pixels in.
			if (currentValue==null || currentValue.equals("")) {
				event.gc.setBackground(lightRed);
				event.gc.fillRectangle(bounds);
			} else {	
				event.gc.drawString(currentValue, bounds.x+5, bounds.y, true);
			}
			event.gc.setBackground(grey);
			event.gc.fillRectangle(bounds.x+rectangleOffset+2, bounds.y, bounds.height, bounds.height);
			event.gc.drawImage(DROP_DOWN, bounds.x+rectangleOffset+imageOffset+1, bounds.y+imageOffset);
		}
		public String getText(Object element) {
			// The candidate must be a translation candidate with a non-null value for this column,
			// or the cast or toString fails.
			return ((ExternalizeStringsCandidateXlate)element).getValue(column).toString();
		}
		
		public String getToolTipText(Object element) {
			return ((ExternalizeStringsCandidateXlate)element).getToolTip(column);
		}
		
		// Some stuff that's shared  when we paint the row
		protected boolean hasChanged(Object element) {
			// A candidate counts as changed exactly when it has a tooltip for this column.
			if (((ExternalizeStringsCandidateXlate)element).getToolTip(column)==null) {
				return false;
			} else {
				return true;
			}
		}
		
		protected boolean wasXlate(Object element) {
			return ((ExternalizeStringsCandidateXlate)element).wasInitiallyAnXlate();
		}
	}

	// For text entry fields, color them so we can see whats going on
	protected class TextFieldLabelProvider extends ColumnLabelProvider {
		/**
		 * The model column whose value, tooltip and empty-state colors this provider reports.
		 */
		Column column;
		public TextFieldLabelProvider(Column _column) {
			column = _column;
		}
		@Override
		public String getText(Object element) {

			return ((ExternalizeStringsCandidate)element).getValue(column).toString();
		}
		
		@Override
		public String getToolTipText(Object element) {
			return ((ExternalizeStringsCandidate)element).getToolTip(column);
		}
		
        /**
         * Uses the same font rule as DropDownLabelProvider: italic for rows that started as
         * translations, bold when the column has a tooltip.
         */
        public Font getFont(Object element) {
      	
        	ExternalizeStringsCandidate thisCell = (ExternalizeStringsCandidate) element;
        	if (thisCell instanceof ExternalizeStringsCandidateXlate 
        			&& ((ExternalizeStringsCandidateXlate)thisCell).wasInitiallyAnXlate()) {
        		if (thisCell.getToolTip(column)!=null) {
        			return boldItalicFont;
        		} else {
        			return italicFont;
        		}
        	} else {
        		if (thisCell.getToolTip(column)!=null) {
        			return boldFont;
        		} else {
        			return regularFont;
        		}
        	}
        }
        
		@Override
		public Color getBackground(Object element) {
			// The column's value must be a String here; null and "" both get the lightRed
			// background.
			String text = (String)((ExternalizeStringsCandidate)element).getValue(column);
			if (text==null || text.equals("")) {
				    return lightRed;
			} else {
				return null;
			}
		}
		@Override
		public Color getForeground(Object element) {
			// Empty values get darkRed text; returning null keeps the table's default color.
			String text = (String)((ExternalizeStringsCandidate)element).getValue(column);
			if (text==null || text.equals("")) {
				    return darkRed;
			} else {
				return null;
			}
		}
	}
	
	// For the oscript search button
	protected class SearchButtonLabelProvider extends ColumnLabelProvider {

		@Override
		public String getText(Object element) {
			// Every row shows the same search label; the value is fixed text, not taken from the
			// candidate.
			return OScriptEditorMessages.Externalize_Search;			                  
		}
		@Override
		public Color getBackground(Object element) { 
			return grey;
		}
	}
	
	/**
	 *  Base class for editing a single column of a candidate row.
	 */
	
	protected abstract class ExternalizeStringsEditor extends EditingSupport {
		/**
		 * The model column that this editor reads and writes through the candidate's getValue and
		 * setValue.
		 */
		Column column;
		public ExternalizeStringsEditor(TableViewer viewer, Column _column) {
			super(viewer);
			column = _column;
		}

		@Override
		protected void setValue(Object element, Object value) {
			((ExternalizeStringsCandidate)element).setValue(column, value);
		    // Updating the element makes the label providers repaint the row with the new value,
		    // font and colors.
		    getViewer().update(element, null);
		}

		@Override
		protected Object getValue(Object element) {
			return ((ExternalizeStringsCandidate)element).getValue(column);
		}
		
        /**
         * Every row is editable; the subclasses supply only the cell editor.
         */
        protected boolean canEdit(Object element) {
            return true;
        }	
	}

	/**
	 * One CheckBoxCellEditor is created in the constructor and shared by every row of the column.
	 */
	protected class CheckBoxEditor extends ExternalizeStringsEditor {
		CheckBoxCellEditor checkBoxCellEditor;
		
		public CheckBoxEditor(TableViewer viewer, Column _column) {
			super(viewer,_column);
			checkBoxCellEditor = new CheckBoxCellEditor((Composite) viewer.getTable());
		}

		protected CellEditor getCellEditor(Object element) {

			return checkBoxCellEditor;
		}
	}

 	/**
 	 * Toggles the checkbox as soon as the editor is activated, so one click changes the value.
 	 * While it is active, the cell's own text and image are cleared and saved in the fields below.
 	 */
 	protected class CheckBoxCellEditor extends CellEditor {

    private Button button;
    private ViewerRow row;
    private int      index;
    private String   restoredText;
    private Image    restoredImage;

    public CheckBoxCellEditor(Composite parent) {
      super(parent);
    }
    
    // Force control to center align
    @Override
    public LayoutData getLayoutData() {
            // Centers the button without stretching it, so it sits over the centered checkbox
            // image.
            LayoutData data = super.getLayoutData();
            data.horizontalAlignment = SWT.CENTER;
            data.grabHorizontal = false;
            return data;
    }
    
    protected Control createControl(Composite parent) {
      Font font = parent.getFont();
      Color bg = parent.getBackground();

      button = new Button(parent, getStyle() | SWT.CHECK | SWT.LEFT);

      button.setFont(font);
      button.setBackground(bg);

      // Clicks made directly on the live button are written to the candidate of the row saved by
      // activate.
      button.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event e) {
                if (e.type == SWT.Selection) {
                	ExternalizeStringsCandidate thisRow = (ExternalizeStringsCandidate)row.getElement();
                    thisRow.setValue(Column.CHECK_BOX, button.getSelection());
                }
            }
        });
      return button;
    }

    protected Object doGetValue() {
      return button.getSelection();
    }

    protected void doSetValue(Object value) {
      // Anything other than Boolean.TRUE, including null, leaves the button unchecked.
      boolean selection = Boolean.TRUE.equals(value);
      button.setSelection(selection);
    }

    protected void doSetFocus() {
      if(button != null) {
        button.setFocus();
      }
    }

    @Override
    protected void deactivate(ColumnViewerEditorDeactivationEvent event) {
        // Only a saved edit restores the text and image that activate cleared; in every case the
        // saved row and contents are then dropped.
        super.deactivate(event);
        if (event.eventType == ColumnViewerEditorDeactivationEvent.EDITOR_SAVED) {
            row.setImage(index, restoredImage);
            row.setText(index, restoredText);
        }
        row = null;
        restoredImage = null;
        restoredText = null;
    }


    @Override
    public void activate(ColumnViewerEditorActivationEvent activationEvent) {
        // The order matters: the cell contents are saved before they are cleared, and the model is
        // updated before super.activate shows the editor.
        ViewerCell cell = (ViewerCell) activationEvent.getSource();
        index = cell.getColumnIndex();
        row = (ViewerRow)cell.getViewerRow().clone();
        restoredImage = row.getImage(index);
        restoredText = row.getText(index);
        // Clear the cell so the editor isn't drawn on top of its contents
        row.setImage(index, null);
        row.setText(index, "");
        // Negates the button's current state and writes the result straight to the candidate, so
        // the change takes effect even before the editor is deactivated.
        button.setSelection(!button.getSelection());  // toggle the checkbox
        ExternalizeStringsCandidate thisRow = (ExternalizeStringsCandidate)row.getElement();
        thisRow.setValue(Column.CHECK_BOX, button.getSelection());
        super.activate(activationEvent);
    }

	@Override
	protected int getDoubleClickTimeout() {
		// Returns zero so no double-click wait is applied to this editor's activation.
		return 0;
	}  
  }
	
	/**
	 * Text editing for one column; the TextCellEditor is created lazily and then reused.
	 */
	protected class TextFieldEditor extends ExternalizeStringsEditor {
		TextCellEditor textCellEditor;
		
		public TextFieldEditor(TableViewer viewer, Column _column) {
			super(viewer,_column);
		}

		protected CellEditor getCellEditor(Object element) {

			// A single TextCellEditor is created on first use and shared by every row of this column.
			if (textCellEditor == null) {
				textCellEditor = new TextCellEditor( (Composite) getViewer().getControl());
			}
			return textCellEditor;
		}
	}
	

}
