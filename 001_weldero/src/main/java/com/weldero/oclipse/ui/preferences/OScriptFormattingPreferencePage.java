/*
 * Builds a tabbed preferences page for formatter settings and moves each setting between a
 * preference store and its widget. init chooses the store. createContents then builds a
 * description link, a checkbox that turns the new formatter on, and six tab helpers whose
 * constructors read their starting values straight from that store. savePreferences writes every
 * helper getter back under the same keys the constructors read. loadDefaultPreferences pushes the
 * store's default values through the helper setters. The formatter checkbox enables or disables
 * the whole tab folder, both when the user clicks it and when defaults are restored.
 */
package com.weldero.oclipse.ui.preferences;

import com.weldero.oclipse.OclipsePlugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Each formatter key is used in three places: a tab constructor reads it, savePreferences writes
 * it and loadDefaultPreferences reads its default. A new setting needs all three, with the key
 * spelled identically each time, or it will not load, save or reset.
 */
public class OScriptFormattingPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {
	
	/**
	 * Holds all six tabs, and its enabled state follows formatterChoice; createTabs, the checkbox
	 * listener and loadDefaultPreferences all set it from the checkbox, so a disabled folder greys
	 * out every tab at once.
	 */
	private TabFolder fTabs;
	/**
	 * These helper fields stay null until createTabs runs; savePreferences and
	 * loadDefaultPreferences call through them without checks, so both need the page contents to
	 * have been built first.
	 */
	private IndentationTab indentation;
	private WhitespaceTab whitespace;
	private LinesTab lines;
	private CapitalizationTab capitalization;
	private CommentTab comments;
	private FormatOnOffTagsTab onOffTags;
	/**
	 * Created in createFormatterChoice, before the tabs, because createTabs reads its selection
	 * and attaches a listener to it.
	 */
	private Button formatterChoice;
	
	/**
	 * Wraps the indentation tab: one combo for the tab policy and one spinner for the width, laid
	 * out as two label/control rows.
	 */
	private class IndentationTab {
		
		private final TabItem tab;
		private final Combo cbTabPolicy;
		private final Spinner spTabWidth;
		
		public IndentationTab(TabFolder parent, int style) {
			// Values are read before any widget exists, so getPreferenceStore() must already
			// return the store set in init when createContents runs.
			int tabWidth = getPreferenceStore().getInt("com.weldero.cside.pref.format.tabWidth");
			boolean useTabs = getPreferenceStore().getBoolean("com.weldero.cside.pref.format.useTabs");
			
			tab = new TabItem(parent, style);
			tab.setText(Messages.pref_formatterIndentation);
			Composite page1 = new Composite(parent, SWT.NONE);
			tab.setControl(page1);
			
			Label l1 = new Label(page1, SWT.NONE);
			l1.setText(Messages.pref_formatterTabPolicy);
			l1.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
			// READ_ONLY keeps the combo text limited to the two labels added below, which is what
			// getUseTabs depends on.
			cbTabPolicy = new Combo(page1, SWT.DROP_DOWN | SWT.READ_ONLY);
			cbTabPolicy.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
			cbTabPolicy.add(Messages.pref_formatterTabsOnly);
			cbTabPolicy.add(Messages.pref_formatterSpacesOnly);
			cbTabPolicy.setText(useTabs ? Messages.pref_formatterTabsOnly : Messages.pref_formatterSpacesOnly);
			
			Label l2 = new Label(page1, SWT.NONE);
			l2.setText(Messages.pref_formatterTabWidth);
			l2.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
			spTabWidth = new Spinner(page1, SWT.BORDER);
			spTabWidth.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
			// Arguments are selection, minimum 0, maximum 100, no decimal digits, step 1 and page
			// step 10; SWT clamps the selection to the range, so a stored width of 120 would show
			// as 100 and be saved back as 100.
			spTabWidth.setValues(tabWidth, 0, 100, 0, 1, 10);
			
			// generateLayout puts label and control side by side in two columns and attaches
			// generated layout data only to children that have none, so the GridData set above are
			// kept.
			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(2)
				.generateLayout(page1);
		}
		
		/**
		 * Maps the combo text back to a boolean: the tabs-only label gives true and any other text
		 * gives false, meaning spaces.
		 */
		public boolean getUseTabs() {
			return cbTabPolicy.getText().equals(Messages.pref_formatterTabsOnly);
		}
		
		public void setUseTabs(boolean value) {
			cbTabPolicy.setText(value ? Messages.pref_formatterTabsOnly : Messages.pref_formatterSpacesOnly);
		}
		
		public int getTabWidth() {
			return spTabWidth.getSelection();
		}
		
		public void setTabWidth(int value) {
			spTabWidth.setSelection(value);
		}
	}
	
	/**
	 * Wraps the on/off tag tab: a checkbox that turns tag handling on and two text fields for the
	 * tags, which are editable only while the checkbox is ticked.
	 */
	private class FormatOnOffTagsTab {
		private final TabItem tab;
		private final Button btFormatOnOff;
		private final Text txtOnTag;
		private final Text txtOffTag;
		
		public FormatOnOffTagsTab(TabFolder parent, int style) {
			tab = new TabItem(parent, style);
			tab.setText(Messages.pref_formatterOnOffTags);
			Composite page1 = new Composite(parent, SWT.NONE);
			tab.setControl(page1);
			
			btFormatOnOff = new Button(page1, SWT.CHECK );
			btFormatOnOff.setText(Messages.pref_formatterUseOnOffTags);
			btFormatOnOff.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.useOnOffTags"));
			// Spanning both columns gives the checkbox a row of its own, so the label/text pairs
			// below line up in the two-column grid.
			GridData gd1 = new GridData();
			gd1.horizontalSpan = 2;
			btFormatOnOff.setLayoutData(gd1);
			
			Label l1 = new Label(page1, SWT.NONE);
			l1.setText(Messages.pref_formatterOnTag);
			l1.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
			txtOnTag = new Text(page1, SWT.BORDER);
			// Fixes the text field's preferred width at 300 pixels instead of letting it size to
			// its current contents.
			txtOnTag.setLayoutData(new GridData(300, SWT.DEFAULT));
			txtOnTag.setText(getPreferenceStore().getString("com.weldero.cside.pref.format.onTag"));
			// The starting enabled state comes from the same key as the checkbox, so fields and
			// checkbox agree before the user touches anything.
			txtOnTag.setEnabled(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.useOnOffTags"));
			// Caps typing at 50 characters per tag.
			txtOnTag.setTextLimit(50);
			
			Label l2 = new Label(page1, SWT.NONE);
			l2.setText(Messages.pref_formatterOffTag);
			l2.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));
			txtOffTag = new Text(page1, SWT.BORDER);
			txtOffTag.setLayoutData(new GridData(300, SWT.DEFAULT));
			txtOffTag.setText(getPreferenceStore().getString("com.weldero.cside.pref.format.offTag"));
			txtOffTag.setEnabled(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.useOnOffTags"));
			txtOffTag.setTextLimit(50);
			
			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(2)
				.generateLayout(page1);
			
			// Runs on user clicks and keeps both tag fields' enabled state equal to the checkbox;
			// widgetDefaultSelected is left empty because a checkbox has no default-selection
			// action to handle.
			btFormatOnOff.addSelectionListener(
				new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent e) {
						txtOnTag.setEnabled(btFormatOnOff.getSelection());
						txtOffTag.setEnabled(btFormatOnOff.getSelection());
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent e) {
					}
				}
			);
		}
		
		public boolean getUseOnOffTags() {
			return btFormatOnOff.getSelection();
		}
		
		public void setUseOnOffTags(boolean useOnOffTags) {
			btFormatOnOff.setSelection(useOnOffTags);
			txtOnTag.setEnabled(useOnOffTags);
			txtOffTag.setEnabled(useOnOffTags);
		}
		
		public String getOnTag() {
			return txtOnTag.getText();
		}

		public void setOnTag(String onTag) {
			txtOnTag.setText(onTag);
		}

		public String getOffTag() {
			return txtOffTag.getText();
		}
		
		public void setOffTag(String offTag) {
			txtOffTag.setText(offTag);
		}

	}
	
	/**
	 * Wraps the whitespace tab: five independent checkboxes, one per whitespace rule, each mapped
	 * one-to-one to a boolean key.
	 */
	private class WhitespaceTab {
		
		private final TabItem tab;
		private final Button btAfterCommas;
		private final Button btAtParentheses;
		private final Button btAtBraces;
		private final Button btAtBinOps;
		private final Button btBeforeUnOps;
		
		public WhitespaceTab(TabFolder parent, int style) {
			tab = new TabItem(parent, style);
			tab.setText(Messages.pref_formatterWhitespace);
			Composite page1 = new Composite(parent, SWT.NONE);
			tab.setControl(page1);
			
			// This label acts as a heading for the checkboxes below it; with one column the
			// heading and every checkbox stack vertically.
			Label l1 = new Label(page1, SWT.NONE);
			l1.setText(Messages.pref_formatterInsertWS);
			
			btAfterCommas = new Button(page1, SWT.CHECK);
			btAfterCommas.setText(Messages.pref_formatterAfterCommas);
			btAfterCommas.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.insertSpaceAfterComma"));
			
			btAtParentheses = new Button(page1, SWT.CHECK);
			btAtParentheses.setText(Messages.pref_formatterAtParentheses);
			btAtParentheses.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.insertSpaceAtParentheses"));
			
			btAtBraces = new Button(page1, SWT.CHECK);
			btAtBraces.setText(Messages.pref_formatterAtBraces);
			btAtBraces.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.insertSpaceAtBraces"));
			
			btAtBinOps = new Button(page1, SWT.CHECK);
			btAtBinOps.setText(Messages.pref_formatterAtBinOps);
			btAtBinOps.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.insertSpaceAtBinaryOps"));
			
			btBeforeUnOps = new Button(page1, SWT.CHECK);
			btBeforeUnOps.setText(Messages.pref_formatterBeforeUnOps);
			btBeforeUnOps.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.insertSpaceBeforeUnaryOp"));
			
			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(1)
				.generateLayout(page1);
		}
		
		public boolean getAfterCommas() {
			return btAfterCommas.getSelection();
		}
		public void setAfterCommas(boolean value) {
			btAfterCommas.setSelection(value);
		}

		public boolean getAtParentheses() {
			return btAtParentheses.getSelection();
		}
		public void setAtParentheses(boolean value) {
			btAtParentheses.setSelection(value);
		}
		
		public boolean getAtBraces() {
			return btAtBraces.getSelection();
		}
		public void setAtBraces(boolean value) {
			btAtBraces.setSelection(value);
		}
		
		public boolean getAtBinOps() {
			return btAtBinOps.getSelection();
		}
		public void setAtBinOps(boolean value) {
			btAtBinOps.setSelection(value);
		}
		
		public boolean getBeforeUnOps() {
			return btBeforeUnOps.getSelection();
		}
		public void setBeforeUnOps(boolean value) {
			btBeforeUnOps.setSelection(value);
		}
	}
	
	/**
	 * Wraps the lines tab, split into three groups (line endings, wrapping, blank lines), each
	 * with its own grid, stacked in a one-column page.
	 */
	private class LinesTab {
		
		private final TabItem tab;
		private final Button btFixLineEndings;
		private final Combo cbUseLineEnding;
		private final Spinner spTargetLineLength;
		private final Spinner spMaxNestingForSplit;
		private final Button btRemoveTrailingWS;
		private final Button btBlankLineAtCtrlStmts;
		private final Button btBlankLineAfterVarDecl;

		public LinesTab(TabFolder parent, int style) {
			tab = new TabItem(parent, style);
			tab.setText(Messages.pref_formatterLines);
			Composite page1 = new Composite(parent, SWT.NONE);
			tab.setControl(page1);
			
			Group newLineGroup = new Group(page1, SWT.NONE);
			newLineGroup.setText(Messages.pref_formatterLineEndings);
			// The checkbox spans both columns of the group below, so the label and combo form the
			// next row.
			btFixLineEndings = new Button(newLineGroup, SWT.CHECK);
			btFixLineEndings.setText(Messages.pref_formatterReplaceLineEndings);
			btFixLineEndings.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.replaceLineDelimiters"));
			GridData gd1 = new GridData();
			gd1.horizontalSpan = 2;
			btFixLineEndings.setLayoutData(gd1);
			Label l1 = new Label(newLineGroup, SWT.NONE);
			l1.setText(Messages.pref_formatterUseLineEnding);
			// Created with SWT.NONE rather than READ_ONLY, so the combo is editable and its text
			// may be a typed value as well as one of the three listed labels.
			cbUseLineEnding = new Combo(newLineGroup, SWT.NONE);
			cbUseLineEnding.add(Messages.pref_formatterLineEndWindows);
			cbUseLineEnding.add(Messages.pref_formatterLineEndUnix);
			cbUseLineEnding.add(Messages.pref_formatterLineEndDocDefault);
			// The stored string is shown directly as combo text, so the store holds the displayed
			// label (or typed text), not a separate code.
			cbUseLineEnding.setText(getPreferenceStore().getString("com.weldero.cside.pref.format.lineEnding"));
			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(2)
				.generateLayout(newLineGroup);
			
			Group lineWrapGroup = new Group(page1, SWT.NONE);
			lineWrapGroup.setText(Messages.pref_formatterLineWrapping);
			Label l2 = new Label(lineWrapGroup, SWT.NONE);
			l2.setText(Messages.pref_formatterTargetLineLength);
			spTargetLineLength = new Spinner(lineWrapGroup, SWT.BORDER);
			spTargetLineLength.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
			// Range 0 to 1000 with step 1 and page step 10; as with the tab width, a stored value
			// outside the range is clamped when shown.
			spTargetLineLength.setValues(
					getPreferenceStore().getInt("com.weldero.cside.pref.format.targetLineLength"), 0, 1000, 0, 1, 10);
			
			Label l3 = new Label(lineWrapGroup, SWT.NONE);
			l3.setText(Messages.pref_formatterMaxNestingForLineSplit);
			spMaxNestingForSplit = new Spinner(lineWrapGroup, SWT.BORDER);
			spMaxNestingForSplit.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false));
			spMaxNestingForSplit.setValues(
					getPreferenceStore().getInt("com.weldero.cside.pref.format.maxNestingForSplit"), 0, 1000, 0, 1, 10);
			
			// Spanning two columns puts the checkbox on its own row after the two label/spinner
			// rows.
			btRemoveTrailingWS = new Button(lineWrapGroup, SWT.CHECK);
			btRemoveTrailingWS.setText(Messages.pref_formatterRemoveTrailingWS);
			btRemoveTrailingWS.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.removeTrainlingWhitespace"));
			GridData gd2 = new GridData();
			gd2.horizontalSpan = 2;
			btRemoveTrailingWS.setLayoutData(gd2);
			
			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(2)
				.generateLayout(lineWrapGroup);
			
			Group blankLineGroup = new Group(page1, SWT.NONE);
			blankLineGroup.setText(Messages.pref_formatterInsertBlankLines);
			btBlankLineAtCtrlStmts = new Button(blankLineGroup, SWT.CHECK);
			btBlankLineAtCtrlStmts.setText(Messages.pref_formatterAtCtrlStmts);
			btBlankLineAtCtrlStmts.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.insertBlankLinesAtCtrlStmts"));
			btBlankLineAfterVarDecl = new Button(blankLineGroup, SWT.CHECK);
			btBlankLineAfterVarDecl.setText(Messages.pref_formatterAfterVarDecl);
			btBlankLineAfterVarDecl.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.insertBlankLineAfterVarDecl"));
			
			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(1)
				.generateLayout(blankLineGroup);
			
			// Lays out the page itself last, after each group has its own layout, stacking the
			// three groups in one column.
			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(1)
				.generateLayout(page1);
		}
		
		public boolean getFixLineEndings() {
			return btFixLineEndings.getSelection();
		}
		public void setFixLineEndings(boolean value) {
			btFixLineEndings.setSelection(value);
		}
		
		/**
		 * Returns whatever the editable combo shows, and savePreferences stores it unchanged under
		 * the line-ending key.
		 */
		public String getUseLineEnding() {
			return cbUseLineEnding.getText();
		}
		public void setUseLineEnding(String value) {
			cbUseLineEnding.setText(value);
		}
		
		public int getTargetLineLength() {
			return spTargetLineLength.getSelection();
		}
		public void setTargetLineLength(int value) {
			spTargetLineLength.setSelection(value);
		}
		
		public int getMaxNestingForSplit() {
			return spMaxNestingForSplit.getSelection();
		}
		public void setMaxNestingForSplit(int value) {
			spMaxNestingForSplit.setSelection(value);
		}
		
		public boolean getRemoveTrailingWS() {
			return btRemoveTrailingWS.getSelection();
		}
		public void setRemoveTrailingWS(boolean value) {
			btRemoveTrailingWS.setSelection(value);
		}
		
		public boolean getBlankLineAtCtrlStmts() {
			return btBlankLineAtCtrlStmts.getSelection();
		}
		public void setBlankLineAtCtrlStmts(boolean value) {
			btBlankLineAtCtrlStmts.setSelection(value);
		}
		
		public boolean getBlankLineAfterVarDecl() {
			return btBlankLineAfterVarDecl.getSelection();
		}
		public void setBlankLineAfterVarDecl(boolean value) {
			btBlankLineAfterVarDecl.setSelection(value);
		}
	}
	
	/**
	 * Wraps the capitalization tab: three checkboxes stacked in one column, each read from and
	 * saved to its own boolean key.
	 */
	private class CapitalizationTab {
		
		private final TabItem tab;
		private final Button btKeywordCap;
		private final Button btBuiltinCap;
		private final Button btBoolLiteralCap;
		
		public CapitalizationTab(TabFolder parent, int style) {
			tab = new TabItem(parent, style);
			tab.setText(Messages.pref_formatterCapitalization);
			Composite page1 = new Composite(parent, SWT.NONE);
			tab.setControl(page1);
			
			btKeywordCap = new Button(page1, SWT.CHECK);
			btKeywordCap.setText(Messages.pref_formatterCapKeyword);
			btKeywordCap.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.makeKeywordsLowerCase"));
			
			btBuiltinCap = new Button(page1, SWT.CHECK);
			btBuiltinCap.setText(Messages.pref_formatterCapBuiltin);
			btBuiltinCap.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.fixBuiltinCapitaliztaiton"));
			
			btBoolLiteralCap = new Button(page1, SWT.CHECK);
			btBoolLiteralCap.setText(Messages.pref_formatterCapBoolLiterals);
			btBoolLiteralCap.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.makeBooleanLiteralsUpperCase"));

			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(1)
				.generateLayout(page1);
		}
		
		public boolean getKeywordCap() {
			return btKeywordCap.getSelection();
		}
		public void setKeywordCap(boolean value) {
			btKeywordCap.setSelection(value);
		}
		
		public boolean getBuiltinCap() {
			return btBuiltinCap.getSelection();
		}
		public void setBuiltinCap(boolean value) {
			btBuiltinCap.setSelection(value);
		}

		public boolean getBooleanCap() {
			return btBoolLiteralCap.getSelection();
		}
		public void setBooleanCap(boolean value) {
			btBoolLiteralCap.setSelection(value);
		}
	}
	
	/**
	 * Wraps the comments tab: one group for multi-line comments holding two checkboxes, inside a
	 * one-column page.
	 */
	private class CommentTab {
		
		private final TabItem tab;
		private final Button btAlign;
		private final Button btInsertAsterisks;

		public CommentTab(TabFolder parent, int style) {
			tab = new TabItem(parent, style);
			tab.setText(Messages.pref_formatterComments);
			Composite page1 = new Composite(parent, SWT.NONE);
			tab.setControl(page1);
			
			Group multilineCommentGroup = new Group(page1, SWT.NONE);
			multilineCommentGroup.setText(Messages.pref_formatterCommentsMultiLine);
			btAlign = new Button(multilineCommentGroup, SWT.CHECK);
			btAlign.setText(Messages.pref_formatterCommentsAlignLines);
			btAlign.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.alignComments"));
			btInsertAsterisks = new Button(multilineCommentGroup, SWT.CHECK);
			btInsertAsterisks.setText(Messages.pref_formatterCommentsInsertAsterisks);
			btInsertAsterisks.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.insertAsterisks"));
			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(1)
				.generateLayout(multilineCommentGroup);
			
			GridLayoutFactory
				.fillDefaults()
				.margins(LayoutConstants.getMargins())
				.numColumns(1)
				.generateLayout(page1);
		}
		
		public boolean getAlign() {
			return btAlign.getSelection();
		}
		public void setAlign(boolean value) {
			btAlign.setSelection(value);
		}
		
		public boolean getInsertAsterisk() {
			return btInsertAsterisks.getSelection();
		}
		public void setInsertAsterisk(boolean value) {
			btInsertAsterisks.setSelection(value);
		}
	}
	
	/**
	 * Runs before createContents and chooses the store that the tab constructors, savePreferences
	 * and loadDefaultPreferences all use.
	 */
	@Override
	public void init(IWorkbench workbench) {
		IPreferenceStore preferences = OclipsePlugin.getDefault()
				.getPreferenceStore();
		// If the plugin returns no store, the page keeps whatever store the base class would
		// otherwise supply.
		if (preferences != null) {
			this.setPreferenceStore(preferences);
		}
	}
	
	/**
	 * Writes the widget values to the store, then runs the base Apply handling; in JFace that base
	 * method calls performOk, so the same values are written a second time with no further change.
	 */
	@Override
	protected void performApply() {
		this.savePreferences();
		super.performApply();
	}
	
	/**
	 * Returns savePreferences' result, which is always true, so OK always lets the dialog close.
	 */
	@Override
	public boolean performOk() {
		return this.savePreferences();
	}
	
	/**
	 * Resets only the widgets to the store's defaults; nothing reaches the store until Apply or OK
	 * calls savePreferences.
	 */
	@Override
	protected void performDefaults() {
		this.loadDefaultPreferences();
		super.performDefaults();
	}
	
	/**
	 * Order matters: createFormatterChoice must run before createTabs, which reads that checkbox
	 * and listens to it. The outer grid has one column, so description, checkbox and tab folder
	 * stack top to bottom.
	 */
	@Override
	protected Control createContents(Composite parent) {
		final Composite dialogParent = new Composite(parent, SWT.NONE);
		GridLayout dialogLayout = new GridLayout();
		// Zero margins keep the page contents flush with the area the preference dialog provides.
		dialogLayout.marginHeight = 0;
		dialogLayout.marginWidth = 0;
		dialogParent.setLayout(dialogLayout);
		this.createDescription(dialogParent);
		this.createFormatterChoice(dialogParent);
		this.createTabs(dialogParent);
		// Applies the dialog font to every control built above, so it must come after all of them
		// exist.
		Dialog.applyDialogFont(dialogParent);
		return dialogParent;
	}
	
	private void createDescription(Composite parent) {
		Link description = new Link(parent, SWT.NONE);
		description.setText(Messages.preferences_formatterDescription);
		// Fills and grabs horizontal space while the width hint of 150 keeps the description from
		// setting a wide preferred width for the page.
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING)
				.grab(true, false).span(2, 1).hint(150, SWT.DEFAULT)
				.applyTo(description);
        
	}

	/**
	 * Builds the checkbox that turns the new formatter on and sets its starting state from the
	 * store; its 30-pixel height hint leaves a gap above the tabs.
	 */
	private void createFormatterChoice(Composite parent) {
		formatterChoice = new Button(parent, SWT.CHECK);
		formatterChoice.setText(Messages.preferences_formatterUseNew);
		formatterChoice.setSelection(getPreferenceStore().getBoolean("com.weldero.cside.pref.format.useNewFormatter"));
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING)
				.grab(true, false).span(2, 1).hint(150, 30)
				.applyTo(formatterChoice);
	}

	/**
	 * Tabs appear in the order they are constructed, so indentation is index 0, the tab
	 * loadDefaultPreferences selects again.
	 */
	private void createTabs(Composite parent) {
		fTabs = new TabFolder(parent, SWT.TOP);
		
		indentation = new IndentationTab(fTabs, SWT.NONE);
		whitespace =new WhitespaceTab(fTabs, SWT.NONE);
		lines = new LinesTab(fTabs, SWT.NONE);
		capitalization = new CapitalizationTab(fTabs, SWT.NONE);
		comments = new CommentTab(fTabs, SWT.NONE);
		onOffTags = new FormatOnOffTagsTab(fTabs, SWT.NONE);
		
		// Sizes the folder to its contents once all six tabs exist.
		fTabs.pack();
		// The starting enabled state is copied from the checkbox; the listener below only covers
		// later user clicks.
		fTabs.setEnabled(formatterChoice.getSelection());
		
		formatterChoice.addSelectionListener(
			new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					fTabs.setEnabled(formatterChoice.getSelection());
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			}
		);
	}
	
	/**
	 * Copies every widget value into the store under the key its tab constructor read, including
	 * tabs that are disabled because the new formatter is off.
	 */
	private boolean savePreferences() {
		IPreferenceStore store = getPreferenceStore();
		// With no store nothing is written, yet the method still reports success.
		if (store != null) {
			store.setValue("com.weldero.cside.pref.format.useNewFormatter", formatterChoice.getSelection());
			
			store.setValue("com.weldero.cside.pref.format.useTabs", indentation.getUseTabs());
			store.setValue("com.weldero.cside.pref.format.tabWidth", indentation.getTabWidth());
			
			store.setValue("com.weldero.cside.pref.format.insertSpaceAfterComma", whitespace.getAfterCommas());
			store.setValue("com.weldero.cside.pref.format.insertSpaceAtParentheses", whitespace.getAtParentheses());
			store.setValue("com.weldero.cside.pref.format.insertSpaceAtBraces", whitespace.getAtBraces());
			store.setValue("com.weldero.cside.pref.format.insertSpaceAtBinaryOps", whitespace.getAtBinOps());
			store.setValue("com.weldero.cside.pref.format.insertSpaceBeforeUnaryOp", whitespace.getBeforeUnOps());
			
			store.setValue("com.weldero.cside.pref.format.insertBlankLinesAtCtrlStmts", lines.getBlankLineAtCtrlStmts());
			store.setValue("com.weldero.cside.pref.format.insertBlankLineAfterVarDecl", lines.getBlankLineAfterVarDecl());
			store.setValue("com.weldero.cside.pref.format.replaceLineDelimiters", lines.getFixLineEndings());
			store.setValue("com.weldero.cside.pref.format.maxNestingForSplit", lines.getMaxNestingForSplit());
			store.setValue("com.weldero.cside.pref.format.removeTrainlingWhitespace", lines.getRemoveTrailingWS());
			store.setValue("com.weldero.cside.pref.format.targetLineLength", lines.getTargetLineLength());
			store.setValue("com.weldero.cside.pref.format.lineEnding", lines.getUseLineEnding());
			
			store.setValue("com.weldero.cside.pref.format.makeBooleanLiteralsUpperCase", capitalization.getBooleanCap());
			store.setValue("com.weldero.cside.pref.format.fixBuiltinCapitaliztaiton", capitalization.getBuiltinCap());
			store.setValue("com.weldero.cside.pref.format.makeKeywordsLowerCase", capitalization.getKeywordCap());
			
			store.setValue("com.weldero.cside.pref.format.alignComments", comments.getAlign());
			store.setValue("com.weldero.cside.pref.format.insertAsterisks", comments.getInsertAsterisk());
			
			store.setValue("com.weldero.cside.pref.format.useOnOffTags", onOffTags.getUseOnOffTags());
			store.setValue("com.weldero.cside.pref.format.onTag", onOffTags.getOnTag());
			store.setValue("com.weldero.cside.pref.format.offTag", onOffTags.getOffTag());
		}
		
		// No write result is checked, so callers always get true.
		return true;
	}
	
	/**
	 * Pushes the store's default values into the widgets through the tab setters; the stored
	 * current values are left untouched.
	 */
	private void loadDefaultPreferences()
	{
		IPreferenceStore store = getPreferenceStore();
		if(store != null)
		{
			// Defaults come from getDefault* rather than the normal getters, so values the user
			// saved earlier are ignored here.
			indentation.setUseTabs(store.getDefaultBoolean("com.weldero.cside.pref.format.useTabs"));
			indentation.setTabWidth(store.getDefaultInt("com.weldero.cside.pref.format.tabWidth"));
			
			whitespace.setAfterCommas(store.getDefaultBoolean("com.weldero.cside.pref.format.insertSpaceAfterComma"));
			whitespace.setAtParentheses(store.getDefaultBoolean("com.weldero.cside.pref.format.insertSpaceAtParentheses"));
			whitespace.setAtBraces(store.getDefaultBoolean("com.weldero.cside.pref.format.insertSpaceAtBraces"));
			whitespace.setAtBinOps(store.getDefaultBoolean("com.weldero.cside.pref.format.insertSpaceAtBinaryOps"));
			whitespace.setBeforeUnOps(store.getDefaultBoolean("com.weldero.cside.pref.format.insertSpaceBeforeUnaryOp"));
			
			lines.setBlankLineAtCtrlStmts(store.getDefaultBoolean("com.weldero.cside.pref.format.insertBlankLinesAtCtrlStmts"));
			lines.setBlankLineAfterVarDecl(store.getDefaultBoolean("com.weldero.cside.pref.format.insertBlankLineAfterVarDecl"));
			lines.setFixLineEndings(store.getDefaultBoolean("com.weldero.cside.pref.format.replaceLineDelimiters"));
			lines.setMaxNestingForSplit(store.getDefaultInt("com.weldero.cside.pref.format.maxNestingForSplit"));
			lines.setRemoveTrailingWS(store.getDefaultBoolean("com.weldero.cside.pref.format.removeTrainlingWhitespace"));
			lines.setTargetLineLength(store.getDefaultInt("com.weldero.cside.pref.format.targetLineLength"));
			lines.setUseLineEnding(store.getDefaultString("com.weldero.cside.pref.format.lineEnding"));
			
			capitalization.setBooleanCap(store.getDefaultBoolean("com.weldero.cside.pref.format.makeBooleanLiteralsUpperCase"));
			capitalization.setBuiltinCap(store.getDefaultBoolean("com.weldero.cside.pref.format.fixBuiltinCapitaliztaiton"));
			capitalization.setKeywordCap(store.getDefaultBoolean("com.weldero.cside.pref.format.makeKeywordsLowerCase"));
			
			comments.setAlign(store.getDefaultBoolean("com.weldero.cside.pref.format.alignComments"));
			comments.setInsertAsterisk(store.getDefaultBoolean("com.weldero.cside.pref.format.insertAsterisks"));
			
			// Setting the checkbox programmatically does not fire its listener, so the setter
			// syncs the tag fields' enabled state itself.
			onOffTags.setUseOnOffTags(store.getDefaultBoolean("com.weldero.cside.pref.format.useOnOffTags"));
			onOffTags.setOnTag(store.getDefaultString("com.weldero.cside.pref.format.onTag"));
			onOffTags.setOffTag(store.getDefaultString("com.weldero.cside.pref.format.offTag"));
			
			// The formatter checkbox is reset last and the folder's enabled state is copied from
			// it by hand, since setSelection in code does not fire the listener added in
			// createTabs.
			formatterChoice.setSelection(store.getDefaultBoolean("com.weldero.cside.pref.format.useNewFormatter"));
			// Shows the first tab, indentation, again after the reset.
			fTabs.setSelection(0);
			fTabs.setEnabled(formatterChoice.getSelection());
		}
	}
}
