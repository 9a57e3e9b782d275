/*
 * Runs a workbench preference page where the user picks a color and bold/italic settings for
 * eleven OScript syntax elements and sees them at once in a read-only preview. The page's shared
 * state is elementStyles, a map from each element's tree label to its OScriptStyle: init fills it
 * from the plugin preference store, and the tree, color selector and check boxes edit its entries.
 * Every edit calls updatePreview, which hands the map to the nested viewer configuration, builds a
 * new presentation reconciler from it and swaps it onto the preview viewer. Restore Defaults
 * refills the map from the store's defaults, and Apply and OK write every entry back as a color
 * string plus a style integer.
 */
package com.weldero.oclipse.ui.preferences;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.ui.editor.OScriptSourceViewerConfiguration;
import com.weldero.oclipse.ui.editor.document.OScriptPartitionScanner;
import com.weldero.oclipse.ui.editor.document.OScriptStyle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * The workbench calls init before createContents, so the style map is already filled when the
 * widgets and the first real preview are built.
 */
public class SyntaxColoringPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {
    /**
     * Viewer configuration for the preview only: it takes every color and font style from the
     * page's style map instead of the saved preferences, so unsaved edits show up at once.
     */
    private static class PreviewSourceViewerConfiguration extends OScriptSourceViewerConfiguration {

        /**
         * Holds the page's own map once updateStyles has run, not a copy, so later edits to the
         * page map are seen by the next reconciler built from here.
         */
        private Map<String, OScriptStyle> elementStyles = new HashMap<>();

        /**
         * Stores the given map itself; updatePreview calls this before every rebuild.
         */
        public void updateStyles(Map<String, OScriptStyle> styles) {
            this.elementStyles = styles;
        }

        /**
         * Builds a new reconciler on each call, so each call picks up the styles in the map at
         * that moment.
         */
        @Override
        public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
            PresentationReconciler pr = new PresentationReconciler();
            // Content types registered below are looked up in the partitioning named by
            // getConfiguredDocumentPartitioning, so it has to match the name the preview
            // document's partitioner is registered under in createPreview.
            pr.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

            // Code outside the special partitions is tokenized by the inherited source rules;
            // attributes for their token types can come from the getTextAttribute override below.
            RuleBasedScanner sourceScanner = new RuleBasedScanner();
            sourceScanner.setRules(createSourceScannerRules());
            // Default (i.e. no) color
            DefaultDamagerRepairer ddr = new DefaultDamagerRepairer(sourceScanner);
            // The same damager/repairer instance handles both roles for default content.
            pr.setRepairer(ddr, IDocument.DEFAULT_CONTENT_TYPE);
            pr.setDamager(ddr, IDocument.DEFAULT_CONTENT_TYPE);

            // One call per partition type whose style the tree can edit; setDamagerRepairer below
            // maps each type to its tree label.
            setDamagerRepairer(pr, "__oscript_singleline_comment");
            setDamagerRepairer(pr, "__oscript_multiline_comment");
            setDamagerRepairer(pr, "__oscript_documentation_comment");
            setDamagerRepairer(pr, "__oscript_preprocessor");
            setDamagerRepairer(pr, "__oscript_single_quote_string");
            setDamagerRepairer(pr, "__oscript_double_quote_string");
            setDamagerRepairer(pr, "__oscript_long_string");
            setDamagerRepairer(pr, "__oscript_hash_quoted_name");
            return pr;
        }

        /**
         * Reconciliation is not needed here. This disables it on the preview source viewer.
         */
        @Override
        public IReconciler getReconciler(ISourceViewer sourceViewer) {
            return null;
        }

        /**
         * Maps a partition content type to its tree label, looks up that label's style and
         * registers one damager/repairer that gives the whole partition a single text attribute.
         * When the type is not listed or the map holds no style for it, nothing is registered for
         * that type, and its text keeps the viewer's default look.
         */
        @Override
        protected void setDamagerRepairer(PresentationReconciler pr, String contentType) {
            OScriptStyle style = null;

            if (contentType.equals("__oscript_singleline_comment")) {
                style = elementStyles.get(Messages.pref_oscriptTree_singleLineComments);
            } else if (contentType.equals("__oscript_multiline_comment")) {
                style = elementStyles.get(Messages.pref_oscriptTree_multiLineComments);
            } else if (contentType.equals("__oscript_documentation_comment")) {
                style = elementStyles.get(Messages.pref_oscriptTree_documentationComments);
            } else if (contentType.equals("__oscript_preprocessor")) {
                style = elementStyles.get(Messages.pref_oscriptTree_preprocessor);
            } else if (contentType.equals("__oscript_single_quote_string")) {
                style = elementStyles.get(Messages.pref_oscriptTree_singleQuoteStrings);
            } else if (contentType.equals("__oscript_double_quote_string")) {
                style = elementStyles.get(Messages.pref_oscriptTree_doubleQuoteStrings);
            } else if (contentType.equals("__oscript_long_string")) {
                style = elementStyles.get(Messages.pref_oscriptTree_longStrings);
            } else if (contentType.equals("__oscript_hash_quoted_name")) {
                style = elementStyles.get(Messages.pref_oscriptTree_hashQuotedNames);
            }

            if (style != null) {
                // A new Color is made on the default display from the style's RGB on each rebuild.
                Color color = new Color(Display.getDefault(), style.getColor());
                // Convert bold / italic directly to SWT
                int textStyle = style.isBold() ? SWT.BOLD : SWT.NORMAL;
                // SWT.NORMAL is zero and BOLD and ITALIC are separate bits, so adding works like
                // OR: bold and italic gives SWT.BOLD | SWT.ITALIC, neither gives SWT.NORMAL.
                textStyle += style.isItalic() ? SWT.ITALIC : SWT.NORMAL;
                // The background argument is null, so only foreground and font style change.
                DefaultDamagerRepairer dr = new DefaultDamagerRepairer(
                    new SingleTokenScanner(new TextAttribute(color, null, textStyle)));
                pr.setDamager(dr, contentType);
                pr.setRepairer(dr, contentType);
            }
        }

        /**
         * Supplies attributes for the three token types this override names, read from the current
         * map. Builtins and types share the "builtins and types" entry, keywords use their own,
         * and any other type, or a missing entry, falls through to the superclass.
         */
        @Override
        protected TextAttribute getTextAttribute(String type) {
            OScriptStyle style = null;
            
            if (type.equals("__cside_oscript_builtin")) {
                style = elementStyles.get(Messages.pref_oscriptTree_builtinsAndTypes);
            } else if (type.equals("__cside_oscript_keyword")) {
                style = elementStyles.get(Messages.pref_oscriptTree_keywords);
            } else if (type.equals("__cside_oscript_type")) {
                style = elementStyles.get(Messages.pref_oscriptTree_builtinsAndTypes);
            }

            if (style != null) {
                int textStyle = style.isBold() ? SWT.BOLD : SWT.NORMAL;
                textStyle += style.isItalic() ? SWT.ITALIC : SWT.NORMAL;
                return new TextAttribute(new Color(Display.getDefault(), style.getColor()), null, textStyle);
            }

            // Reached for unlisted types and when the map holds no style for the label.
            return super.getTextAttribute(type);
        }
    }

    /**
     * Keyed by the localized tree labels from Messages, so a tree item's text is the key for its
     * style; exactly eleven leaf entries are filled by loadPreferences and loadDefaultPreferences.
     */
    private Map<String, OScriptStyle> elementStyles = new HashMap<>();
    /**
     * Set by createOScriptElementTree; the check-box listeners use a local variable holding the
     * same tree.
     */
    private Tree oscriptElementTree;
    private ColorSelector colorSelectorButton;
    private Button boldButton;
    private Button italicButton;
    private SourceViewer previewSourceViewer;
    private PreviewSourceViewerConfiguration previewSourceViewerConfiguration;
    /**
     * The reconciler currently installed on the preview, kept so updatePreview can uninstall it
     * before installing a replacement.
     */
    private IPresentationReconciler previewPresentationReconciler;

    @Override
    public void init(IWorkbench workbench) {
        // Without a store the map stays empty and the page works on no styles.
        IPreferenceStore preferences = OclipsePlugin.getDefault().getPreferenceStore();
        if (preferences != null) {
            setPreferenceStore(preferences);
            // Load preferences
            loadPreferences();
            // At this point the preview viewer does not exist yet, so this call does nothing;
            // createContents calls it again later.
            updatePreview();
        }
    }

    /**
     * Adds the description as a Link whose anchors carry preference page ids; clicking one opens
     * the preference dialog on that page.
     */
    private void createDescription(Composite parent) {
        Link description = new Link(parent, SWT.NONE);
        description.setText(Messages.preferences_syntaxColoringDescription);
        description.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // e.text is the anchor's href, matched against the two page ids the description
                // links to; any other anchor is ignored.
                if ("org.eclipse.ui.preferencePages.GeneralTextEditor".equals(e.text)) {
                    PreferencesUtil.createPreferenceDialogOn(parent.getShell(), e.text, null, null);
                } else if ("org.eclipse.ui.preferencePages.ColorsAndFonts".equals(e.text)) {
                    PreferencesUtil.createPreferenceDialogOn(parent.getShell(), e.text, null, null);
                } 
            }
        });
        // Spans both grid columns; a width hint of 150 with default height (-1) lets the text wrap
        // inside the page instead of setting its width.
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(2, 1).hint(150, -1)
                .applyTo(description);
    }

    /**
     * Lays out the Elements label across both columns, then the tree in the left column spanning
     * four rows, with the color selector, Bold and Italic stacked in the right column.
     */
    private void createElementsColorStyle(Composite parent) {
        // Elements label
        Label elementsLabel = new Label(parent, SWT.NONE);
        elementsLabel.setText(Messages.pref_oscriptTree_elements);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(2, 1).applyTo(elementsLabel);
        // Elements-Tree + Color-Style
        Tree oscriptElementTree = createOScriptElementTree(parent);
        // The local variable shadows the field, but both hold the same tree because
        // createOScriptElementTree assigns the field and returns it.
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).span(1, 4).hint(-1, 150)
                .applyTo(oscriptElementTree);
        // Color label + picker
        createColorSelector(parent);
        // Bold
        boldButton = new Button(parent, SWT.CHECK);
        boldButton.setText(Messages.pref_syntaxColoring_bold);
        boldButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // Toggling Bold writes the new state into the selected element's style and refreshes the
        // preview.
        boldButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Acts only with exactly one tree item selected.
                if (oscriptElementTree.getSelection().length == 1) {
                    String element = oscriptElementTree.getSelection()[0].getText();
                    OScriptStyle style = elementStyles.get(element);

                    // Category items have no entry, so for them nothing is changed, though the
                    // preview is still rebuilt.
                    if (style != null) {
                        style.setBold(boldButton.getSelection());
                        elementStyles.put(element, style);
                    }

                    updatePreview();
                }
            }
        });
        // Italic
        italicButton = new Button(parent, SWT.CHECK);
        italicButton.setText(Messages.pref_syntaxColoring_italic);
        italicButton.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        // Same flow as Bold, for the italic flag.
        italicButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if (oscriptElementTree.getSelection().length == 1) {
                    String element = oscriptElementTree.getSelection()[0].getText();
                    OScriptStyle style = elementStyles.get(element);

                    if (style != null) {
                        style.setItalic(italicButton.getSelection());
                        elementStyles.put(element, style);
                    }

                    updatePreview();
                }
            }
        });
    }

    /**
     * Reads a text resource found relative to this class's package and joins its lines with the
     * platform line separator. Each line gets a separator appended, then the last one is cut off:
     * for a file "a\nb\n" the lines "a" and "b" become "a" + sep + "b" + sep, trimmed to "a" + sep
     * + "b". On an IOException the error is logged and the text read so far is returned.
     */
    private String loadPreviewContentFromFile(String filename) {
        String separator = System.getProperty("line.separator"); //$NON-NLS-1$
        StringBuffer buffer = new StringBuffer(512);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(filename)));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
                buffer.append(separator);
            }
            // Remove trailing line delimiter
            buffer.setLength(buffer.length() - separator.length());
        } catch (IOException io) {
            OclipsePlugin.log(io);
        } finally {
            // Errors while closing are ignored so the content already read is still returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return buffer.toString();
    }

    /**
     * Builds the preview viewer: read-only with an arrow cursor, configured with the preview
     * configuration, using the OScript editor font and showing the bundled sample file.
     */
    private void createPreview(Composite parent) {
        // Preview label
        Label previewLabel = new Label(parent, SWT.NONE);
        previewLabel.setText(Messages.pref_syntaxColoring_preview);
        previewLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));

        previewSourceViewerConfiguration = new PreviewSourceViewerConfiguration();
        previewSourceViewer = new SourceViewer(parent, null, SWT.V_SCROLL | SWT.BORDER);
        previewSourceViewer.setEditable(false);
        Cursor arrowCursor = previewSourceViewer.getTextWidget().getDisplay().getSystemCursor(SWT.CURSOR_ARROW);
        previewSourceViewer.getTextWidget().setCursor(arrowCursor);
        // Configuring before setDocument means the viewer holds the preview configuration by the
        // time it gets the document.
        previewSourceViewer.configure(previewSourceViewerConfiguration);
        previewSourceViewer.getTextWidget().setFont(getTextFont());

        String previewCode = loadPreviewContentFromFile("PreviewCode.os"); //$NON-NLS-1$
        IDocument previewDocument = new Document(previewCode);
        // Partitions the sample with the same predicate rules and content types as the editor's
        // partition scanner, so it splits into the same partition types that setDamagerRepairer
        // colors.
        RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
        scanner.setPredicateRules(OScriptPartitionScanner.createRules());
        IDocumentPartitioner partitioner = new FastPartitioner(scanner, OScriptPartitionScanner.OSCRIPT_CONTENT_TYPES);
        // The partitioner is connected to the document first, then registered under the named
        // partitioning that the reconciler asks for.
        partitioner.connect(previewDocument);
        ((IDocumentExtension3) previewDocument).setDocumentPartitioner("__oscript_partitioning",
                partitioner);
        // Until updatePreview installs a reconciler, the text shows without syntax colors.
        previewSourceViewer.setDocument(previewDocument);

        // Layout data goes on the text widget, since that is the control placed in the page's
        // grid; it spans both columns with a height hint of 200.
        GridDataFactory.fillDefaults().grab(false, true).span(2, 1).align(SWT.FILL, SWT.FILL).hint(-1, 200).applyTo(
                previewSourceViewer.getTextWidget());
    }

    /**
     * Builds a two-column grid with no margins and adds the description, the element controls and
     * the preview in that order.
     */
    @Override
    protected Control createContents(Composite parent) {
        Composite dialogParent = new Composite(parent, SWT.NONE);
        GridLayout dialogLayout = new GridLayout(2, false);
        dialogLayout.marginHeight = 0;
        dialogLayout.marginWidth = 0;
        dialogParent.setLayout(dialogLayout);

        createDescription(dialogParent);
        // Must come before enableColorAndStyleButtons, which uses the buttons this call creates.
        createElementsColorStyle(dialogParent);
        enableColorAndStyleButtons(false); // Disable buttons as long as nothing in the tree is selected
        createPreview(dialogParent);

        // Runs after createPreview because updatePreview does nothing while the preview viewer is
        // null.
        updatePreview(); // Create preview content after stylings are loaded

        return dialogParent;
    }

    /**
     * Puts a label and a color button side by side in a nested two-column composite that fills one
     * cell of the page grid.
     */
    private void createColorSelector(Composite parent) {
        Composite colorSelector = new Composite(parent, SWT.NONE);
        GridLayout colorSelectorLayout = new GridLayout(2, false);
        colorSelector.setLayout(colorSelectorLayout);

        Label colorSelectorLabel = new Label(colorSelector, SWT.NONE);
        colorSelectorLabel.setText(Messages.pref_syntaxColoring_color);
        colorSelectorLabel.setLayoutData(new GridData());

        colorSelectorButton = new ColorSelector(colorSelector);
        // When a color is picked for exactly one selected item, the color is written to that
        // element's style, or a new style with no bold or italic is created for it, and the
        // preview is rebuilt.
        colorSelectorButton.addListener(event -> {
            Object newValue = event.getNewValue();
            // The instanceof check also rules out a null new value.
            if (newValue instanceof RGB && oscriptElementTree.getSelection().length == 1) {
                String element = oscriptElementTree.getSelection()[0].getText();
                OScriptStyle style = elementStyles.get(element);

                if (style != null) {
                    style.setColor((RGB) newValue);
                } else {
                    style = new OScriptStyle(SWT.NONE, (RGB) newValue);
                }

                elementStyles.put(element, style);
                updatePreview();
            }
        });
        colorSelectorButton.getButton().setLayoutData(new GridData());
        colorSelector.setLayoutData(new GridData());
    }

    /**
     * Builds a tree with two category items, Comments with three children and OScript with eight,
     * whose eleven leaf labels are the keys of the style map.
     */
    private Tree createOScriptElementTree(Composite parent) {
        oscriptElementTree = new Tree(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        oscriptElementTree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Only child items enable the controls; category items have a null parent item and
                // disable them.
                if (e.item instanceof TreeItem) {
                    TreeItem currentSelection = (TreeItem) e.item;
                    if (currentSelection.getParentItem() != null) {
                        enableColorAndStyleButtons(true);
                    } else {
                        enableColorAndStyleButtons(false);
                    }

                    // Runs for category items too, where no style is found and the controls keep
                    // their last values.
                    loadColorAndStyle(currentSelection.getText());
                }
            }
        });

        TreeItem tiComments = new TreeItem(oscriptElementTree, SWT.NONE);
        tiComments.setText(Messages.pref_oscriptTree_comments);
        TreeItem tiSingleLineComment = new TreeItem(tiComments, SWT.NONE);
        tiSingleLineComment.setText(Messages.pref_oscriptTree_singleLineComments);
        TreeItem tiMultiLineComment = new TreeItem(tiComments, SWT.NONE);
        tiMultiLineComment.setText(Messages.pref_oscriptTree_multiLineComments);
        TreeItem tiDocComment = new TreeItem(tiComments, SWT.NONE);
        tiDocComment.setText(Messages.pref_oscriptTree_documentationComments);
        TreeItem tiOScript = new TreeItem(oscriptElementTree, SWT.NONE);
        tiOScript.setText(Messages.pref_oscriptTree_oscript);
        TreeItem tiPreprocessor = new TreeItem(tiOScript, SWT.NONE);
        tiPreprocessor.setText(Messages.pref_oscriptTree_preprocessor);
        TreeItem tiKeywords = new TreeItem(tiOScript, SWT.NONE);
        tiKeywords.setText(Messages.pref_oscriptTree_keywords);
        TreeItem tiTypes = new TreeItem(tiOScript, SWT.NONE);
        tiTypes.setText(Messages.pref_oscriptTree_builtinsAndTypes);
        TreeItem tiSingleQuoteString = new TreeItem(tiOScript, SWT.NONE);
        tiSingleQuoteString.setText(Messages.pref_oscriptTree_singleQuoteStrings);
        TreeItem tiDoubleQuoteString = new TreeItem(tiOScript, SWT.NONE);
        tiDoubleQuoteString.setText(Messages.pref_oscriptTree_doubleQuoteStrings);
        TreeItem tiLongString = new TreeItem(tiOScript, SWT.NONE);
        tiLongString.setText(Messages.pref_oscriptTree_longStrings);
        TreeItem tiHashQuoteName = new TreeItem(tiOScript, SWT.NONE);
        tiHashQuoteName.setText(Messages.pref_oscriptTree_hashQuotedNames);
        TreeItem tiXLate = new TreeItem(tiOScript, SWT.NONE);
        tiXLate.setText(Messages.pref_oscriptTree_xlates);

        return oscriptElementTree;
    }

    /**
     * Uses the font registered for the OScript editor so the preview matches it.
     */
    private Font getTextFont() {
        return JFaceResources.getFontRegistry().get("com.weldero.oclipse.ui.preferences.OScriptEditor.fontDefinition");
    }

    /**
     * Called after createElementsColorStyle, since all three controls must already exist.
     */
    private void enableColorAndStyleButtons(boolean enabled) {
        boldButton.setEnabled(enabled);
        italicButton.setEnabled(enabled);
        colorSelectorButton.setEnabled(enabled);
    }

    /**
     * Copies the element's bold, italic and color into the controls; when the map has no entry for
     * the label, the controls are left as they were.
     */
    private void loadColorAndStyle(String element) {
        OScriptStyle style = elementStyles.get(element);
        if (style != null) {
            boldButton.setSelection(style.isBold());
            italicButton.setSelection(style.isItalic());
            colorSelectorButton.setColorValue(style.getColor());
        }
    }

    /**
     * Rebuilds the preview's coloring from the current style map. syncExec runs the block on the
     * UI thread and waits for it to finish. Nothing happens before createPreview has made the
     * viewer. A new reconciler is built from the map; the previous one, if any, is uninstalled
     * before the new one is installed and remembered, so only one reconciler drives the viewer at
     * a time.
     */
    private void updatePreview() {
        Display.getDefault().syncExec(() -> {
                    if (previewSourceViewer != null) {
                        previewSourceViewerConfiguration.updateStyles(elementStyles);
                        IPresentationReconciler pr = previewSourceViewerConfiguration.getPresentationReconciler(previewSourceViewer);
                        if (pr != null) {
                            if (previewPresentationReconciler != null) {
                                previewPresentationReconciler.uninstall();
                            }
                            pr.install(previewSourceViewer);
                            previewPresentationReconciler = pr;
                        }
                    }
                });
    }

    /**
     * Writes the styles to the store and refreshes the preview only when the save succeeded, then
     * lets the base page finish Apply.
     */
    @Override
    protected void performApply() {
        if (savePreferences()) {
            updatePreview();
        }
        super.performApply();
    }

    /**
     * Refills the style map from the store's default values without writing to the store; the
     * defaults are saved only on Apply or OK.
     */
    @Override
    protected void performDefaults() {
        loadDefaultPreferences();
        updatePreview();

        // The controls still show the old values, so they are reloaded for the selected item.
        if (oscriptElementTree.getSelection().length == 1) {
            String element = oscriptElementTree.getSelection()[0].getText();
            loadColorAndStyle(element);
        }
        super.performDefaults();
    }

    /**
     * Returns false when there is no preference store, and the preference dialog treats that as OK
     * being refused.
     */
    @Override
    public boolean performOk() {
        return savePreferences();
    }

    /**
     * Writes each of the eleven styles as two entries, a color string and a style integer, under
     * the same keys that loadPreferences reads. It expects every element label to have an entry in
     * the map, as both load methods put one for each. Returns false, writing nothing, when no
     * store is set.
     */
    private boolean savePreferences() {
        IPreferenceStore store = getPreferenceStore();
        if (store != null) {
            // Save colors
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.singlelinecomment",
                           elementStyles.get(Messages.pref_oscriptTree_singleLineComments).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.multilinecomment",
                           elementStyles.get(Messages.pref_oscriptTree_multiLineComments).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.doccomment",
                           elementStyles.get(Messages.pref_oscriptTree_documentationComments).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.singlequotestring",
                           elementStyles.get(Messages.pref_oscriptTree_singleQuoteStrings).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.doublequotestring",
                           elementStyles.get(Messages.pref_oscriptTree_doubleQuoteStrings).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.longstring",
                           elementStyles.get(Messages.pref_oscriptTree_longStrings).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.hashquotedname",
                           elementStyles.get(Messages.pref_oscriptTree_hashQuotedNames).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.preprocessor",
                           elementStyles.get(Messages.pref_oscriptTree_preprocessor).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.keyword",
                           elementStyles.get(Messages.pref_oscriptTree_keywords).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.builtinOrType",
                           elementStyles.get(Messages.pref_oscriptTree_builtinsAndTypes).getColorToString());
            store.setValue("com.weldero.cside.preferences.editor.syntax.color.xlate",
                           elementStyles.get(Messages.pref_oscriptTree_xlates).getColorToString());

            // Save styles
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.singlelinecomment",
                           elementStyles.get(Messages.pref_oscriptTree_singleLineComments).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.multilinecomment",
                           elementStyles.get(Messages.pref_oscriptTree_multiLineComments).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.doccomment",
                           elementStyles.get(Messages.pref_oscriptTree_documentationComments).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.singlequotestring",
                           elementStyles.get(Messages.pref_oscriptTree_singleQuoteStrings).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.doublequotestring",
                           elementStyles.get(Messages.pref_oscriptTree_doubleQuoteStrings).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.longstring",
                           elementStyles.get(Messages.pref_oscriptTree_longStrings).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.hashquotedname",
                           elementStyles.get(Messages.pref_oscriptTree_hashQuotedNames).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.preprocessor",
                           elementStyles.get(Messages.pref_oscriptTree_preprocessor).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.keyword",
                           elementStyles.get(Messages.pref_oscriptTree_keywords).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.builtinOrType",
                           elementStyles.get(Messages.pref_oscriptTree_builtinsAndTypes).getTextStyle());
            store.setValue("com.weldero.cside.preferences.editor.syntax.style.xlate",
                           elementStyles.get(Messages.pref_oscriptTree_xlates).getTextStyle());

            // Both loops of entries finished, so the caller may refresh the preview.
            return true;
        }
        return false;
    }

    /**
     * Replaces each of the eleven entries with a new OScriptStyle built from the stored style
     * integer and color string; the color string is passed as it is and the OScriptStyle
     * constructor handles it.
     */
    private void loadPreferences() {
        IPreferenceStore store = getPreferenceStore();
        if (store != null) {
            elementStyles.put(Messages.pref_oscriptTree_singleLineComments,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.singlelinecomment"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.singlelinecomment")));
            elementStyles.put(Messages.pref_oscriptTree_multiLineComments,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.multilinecomment"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.multilinecomment")));

            elementStyles.put(Messages.pref_oscriptTree_documentationComments,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.doccomment"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.doccomment")));
            elementStyles.put(Messages.pref_oscriptTree_singleQuoteStrings,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.singlequotestring"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.singlequotestring")));
            elementStyles.put(Messages.pref_oscriptTree_doubleQuoteStrings,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.doublequotestring"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.doublequotestring")));
            elementStyles.put(Messages.pref_oscriptTree_longStrings,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.longstring"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.longstring")));
            elementStyles.put(Messages.pref_oscriptTree_hashQuotedNames,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.hashquotedname"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.hashquotedname")));
            elementStyles.put(Messages.pref_oscriptTree_preprocessor,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.preprocessor"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.preprocessor")));
            elementStyles.put(Messages.pref_oscriptTree_keywords,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.keyword"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.keyword")));
            elementStyles.put(Messages.pref_oscriptTree_builtinsAndTypes,
                              new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.builtinOrType"),
                                               store.getString("com.weldero.cside.preferences.editor.syntax.color.builtinOrType")));
            // The xlates entry is loaded and saved like the others, although the preview
            // configuration reads no entry for it.
            elementStyles.put(Messages.pref_oscriptTree_xlates,
                    new OScriptStyle(store.getInt("com.weldero.cside.preferences.editor.syntax.style.xlate"),
                            store.getString("com.weldero.cside.preferences.editor.syntax.color.xlate")));
        }
    }

    /**
     * Same keys and order as loadPreferences but read with getDefaultInt and getDefaultString. The
     * map is shared with the preview configuration, so the new entries reach the preview on the
     * next updatePreview.
     */
    private void loadDefaultPreferences() {
        IPreferenceStore store = getPreferenceStore();
        if (store != null) {
            elementStyles.put(Messages.pref_oscriptTree_singleLineComments,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.singlelinecomment"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.singlelinecomment")));
            elementStyles.put(Messages.pref_oscriptTree_multiLineComments,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.multilinecomment"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.multilinecomment")));
            elementStyles.put(Messages.pref_oscriptTree_documentationComments,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.doccomment"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.doccomment")));
            elementStyles.put(Messages.pref_oscriptTree_singleQuoteStrings,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.singlequotestring"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.singlequotestring")));
            elementStyles.put(Messages.pref_oscriptTree_doubleQuoteStrings,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.doublequotestring"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.doublequotestring")));
            elementStyles.put(Messages.pref_oscriptTree_longStrings,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.longstring"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.longstring")));
            elementStyles.put(Messages.pref_oscriptTree_hashQuotedNames,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.hashquotedname"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.hashquotedname")));
            elementStyles.put(Messages.pref_oscriptTree_preprocessor,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.preprocessor"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.preprocessor")));
            elementStyles.put(Messages.pref_oscriptTree_keywords,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.keyword"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.keyword")));
            elementStyles.put(Messages.pref_oscriptTree_builtinsAndTypes,
                              new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.builtinOrType"),
                                               store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.builtinOrType")));
            elementStyles.put(Messages.pref_oscriptTree_xlates,
                    new OScriptStyle(store.getDefaultInt("com.weldero.cside.preferences.editor.syntax.style.xlate"),
                            store.getDefaultString("com.weldero.cside.preferences.editor.syntax.color.xlate")));
        }
    }
}
