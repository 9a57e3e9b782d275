/*
 * Supplies the OScript editor's viewer services, all keyed on the "__oscript_partitioning"
 * partitioning and its content types: per-partition syntax colouring, hovers, auto-edit,
 * reconciling, content assist, quick assist and formatting. The default content type is scanned
 * with word, whitespace and translate-form rules, while every other partition type is painted in
 * one colour. When the editor passed to setEditor is a WebLingoEditor, double-click falls back to
 * the superclass, there is no reconciler and no auto-edit strategy. Colours and styles come from
 * OScriptTextStyleProvider when each scanner is built, and the formatter kind is chosen from a
 * plugin preference each time one is requested.
 */
package com.weldero.oclipse.ui.editor;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.language.BuiltinClass;
import com.weldero.oclipse.model.language.OScriptLanguage;
import com.weldero.oclipse.ui.editor.document.AutoCloseAutoEditStrategy;
import com.weldero.oclipse.ui.editor.document.CompositeReconcilingStrategy;
import com.weldero.oclipse.ui.editor.document.MultiLineCommentIndentAutoEditStrategy;
import com.weldero.oclipse.ui.editor.document.OScriptDoubleClickStrategy;
import com.weldero.oclipse.ui.editor.document.OScriptIndentAutoEditStrategy;
import com.weldero.oclipse.ui.editor.document.OScriptPartitionScanner;
import com.weldero.oclipse.ui.editor.document.OScriptReconcilingStrategy;
import com.weldero.oclipse.ui.editor.document.OScriptSpellingReconcileStrategy;
import com.weldero.oclipse.ui.editor.formatter.OScriptCommentFormattingStrategy;
import com.weldero.oclipse.ui.editor.formatter.OScriptFormattingStrategy;
import com.weldero.oclipse.ui.editor.formatter.OScriptMultiPassContentFormatter;
import com.weldero.oclipse.ui.editor.formatter.OScriptStringFormattingStrategy;
import com.weldero.oclipse.ui.editor.formatter.ParseTreeFormattingStrategy;
import com.weldero.oclipse.ui.editor.hover.NonNlsQuickAssistProcessor;
import com.weldero.oclipse.ui.editor.hover.OScriptAnnotationHover;
import com.weldero.oclipse.ui.editor.hover.OScriptCommentTextHover;
import com.weldero.oclipse.ui.editor.hover.OScriptStringTextHover;
import com.weldero.oclipse.ui.editor.hover.OScriptTextHover;
import com.weldero.oclipse.ui.preferences.OScriptTextStyleProvider;
import com.weldero.oscript.parser.utils.ParserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IAutoEditStrategy;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.ITextDoubleClickStrategy;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.formatter.IContentFormatter;
import org.eclipse.jface.text.formatter.IFormattingStrategy;
import org.eclipse.jface.text.formatter.MultiPassContentFormatter;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.quickassist.IQuickAssistAssistant;
import org.eclipse.jface.text.quickassist.IQuickAssistProcessor;
import org.eclipse.jface.text.quickassist.QuickAssistAssistant;
import org.eclipse.jface.text.reconciler.IReconciler;
import org.eclipse.jface.text.reconciler.MonoReconciler;
import org.eclipse.jface.text.rules.BufferedRuleBasedScanner;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.IWhitespaceDetector;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.PatternRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.IAnnotationHover;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.texteditor.spelling.SpellingService;

/**
 * Configuration object providing information to source viewers.
 * 
 */
public class OScriptSourceViewerConfiguration extends
		TextSourceViewerConfiguration {

	/**
	 * Keys passed to getTextAttribute, so OScriptTextStyleProvider supplies the colour and style
	 * for keywords, builtins, types and translate forms.
	 */
	public static final String OSCRIPT_KEYWORD = "__cside_oscript_keyword";
	public static final String OSCRIPT_BUILTIN = "__cside_oscript_builtin";
	public static final String OSCRIPT_TYPE = "__cside_oscript_type";
	public static final String OSCRIPT_XLATE = "__cside_oscript_xlate";
	
	/**
	 * Body of a translate form, a word, a dot, then a word: "Users.Name" matches, while "Users"
	 * (no dot) and "A.B.C" (a second dot) do not.
	 */
	private static final String XLATE_REGEX_NO_BRACKETS = "\\w[\\w\\d_]*\\.\\w[\\w\\d_]*";
	public static final String XLATE_REGEX = "\\[" + XLATE_REGEX_NO_BRACKETS + "\\]";

	/**
	 * Stays null until setEditor is called; a null editor fails every instanceof test below, so it
	 * is handled like a plain OScript editor.
	 */
	private AbstractOclipseTextEditor fEditor;

	/**
	 * Producing a single token.
	 *
	 */
	protected static class SingleTokenScanner extends BufferedRuleBasedScanner {
		/**
		 * No rules are set, so every character falls through to this default token and the whole
		 * partition gets a single attribute.
		 */
		public SingleTokenScanner(TextAttribute attribute) {
			setDefaultReturnToken(new Token(attribute));
		}
	}

	/**
	 * Detects regular oscript words.
	 *
	 */
	private static class OScriptWordDetector implements IWordDetector {
		/**
		 * Uses Java identifier rules, so a word may start with a letter, '_' or '$' and continue
		 * with digits as well.
		 */
		public boolean isWordStart(char c) {
			return Character.isJavaIdentifierStart(c);
		}
		public boolean isWordPart(char c) {
			return Character.isJavaIdentifierPart(c);
		}
	}
	
	/**
	 * Detects white space characters, from a rule detector perspective.
	 *
	 */
	private static class OScriptWhitespaceDetector implements IWhitespaceDetector {
		/**
		 * Any Unicode whitespace, line breaks included, is consumed by the whitespace rule.
		 */
		public boolean isWhitespace(char c) {
			return Character.isWhitespace(c);
		}
	}
	
	/**
	 * Detects translate forms - [Table.Column] - in oscript source files.
	 *
	 */
	private static class XlateRule extends PatternRule {
		/**
		 * Start "[" and end "]", with '\\' as escape, and the rule does not stop at line ends or
		 * end of file.
		 */
		public XlateRule(IToken token) {
			super("[", "]", token, '\\', false, false);
		}
		/**
		 * Scans for the middle of the translate form - [Table.Column]
		 */
		protected boolean middleSequenceDetected(ICharacterScanner scanner) {
			int c;
			// Collects the characters between '[' and ']' so the whole body can be matched against
			// XLATE_REGEX_NO_BRACKETS.
			StringBuilder sb = new StringBuilder(32);
			while ((c = scanner.read()) != ICharacterScanner.EOF) {
				// Reaching ']' ends the search either way; only a matching body succeeds.
				if ((fEndSequence.length > 0) && (c == fEndSequence[0])) {
					if (Pattern.matches(XLATE_REGEX_NO_BRACKETS, sb.toString())) {
						// Puts the ']' back so endSequenceDetected can read it and close the
						// token. For "[Users.Name]" the buffer holds "Users.Name" here.
						scanner.unread();
						return true;
					}
					break;
				}
				sb.append((char) c);
			}
			// Puts back the ']' or end of file and every character read before it.
			scanner.unread();
			// For "[A B]" the buffer "A B" fails the match, so the ']' and three characters are
			// put back, leaving the scanner just after the '['.
			for (int i = 0; i < sb.length(); i++) {
				scanner.unread();
			}
			return false;
		}
		@Override
		protected IToken doEvaluate(ICharacterScanner scanner, boolean resume) {
			// When resuming a partly scanned token, only the closing sequence is checked.
			if (resume) {
				if (endSequenceDetected(scanner))
					return fToken;
			} else {
				int c= scanner.read();
				if (c == fStartSequence[0]) {
					// The start sequence is a single character, already read above, so this check
					// adds no further reads.
					if (sequenceDetected(scanner, fStartSequence, false)) {
						// The middle check runs before the end check, so a bracket pair is
						// coloured only when its body is a Table.Column form.
						if (middleSequenceDetected(scanner) && endSequenceDetected(scanner))
							return fToken;
					}
				}
			}
			// Puts back the character read at the start, so the scanner is where it began and
			// later rules can try this position.
			scanner.unread();
			return Token.UNDEFINED;
		}
	}
	
	public OScriptSourceViewerConfiguration() {
		// Falls back to the shared editors preference store.
		super(EditorsUI.getPreferenceStore());
	}

	public OScriptSourceViewerConfiguration(IPreferenceStore preferences) {
		super(preferences);
	}
	
	public void setEditor(AbstractOclipseTextEditor editor) {
		fEditor = editor;
	}
	
	/**
	 * Some support in regard to the double click.
	 */
	public ITextDoubleClickStrategy getDoubleClickStrategy(ISourceViewer sourceViewer,
			                                               String contentType) {
		// WebLingoEditor gets the superclass double-click behaviour instead of the OScript one.
		if (fEditor instanceof WebLingoEditor) {
			return super.getDoubleClickStrategy(sourceViewer, contentType);
		}
		return new OScriptDoubleClickStrategy(contentType);
	}

	/**
	 * Sets up the syntax colouring for each partition type.
	 */
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler pr= new PresentationReconciler();
		// Must name the same partitioning the document is partitioned with, otherwise the damagers
		// and repairers registered by content type below are never matched.
		pr.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		
		// Only the default content type is scanned with rules; the partition types below each get
		// a single-token scanner.
		RuleBasedScanner sourceScanner = new RuleBasedScanner();
		sourceScanner.setRules(createSourceScannerRules());
		
		DefaultDamagerRepairer ddr = new DefaultDamagerRepairer(sourceScanner);
		pr.setRepairer(ddr, IDocument.DEFAULT_CONTENT_TYPE);
		pr.setDamager(ddr, IDocument.DEFAULT_CONTENT_TYPE);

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
	
	@Override
	public int getTabWidth(ISourceViewer sourceViewer) {
		IPreferenceStore prefs = OclipsePlugin.getDefault().getPreferenceStore();
		if (prefs != null) {
			// A stored value of 0 or less, which includes an unset key, falls back to the
			// superclass tab width.
			int tabWidth = prefs.getInt("com.weldero.cside.pref.format.tabWidth");
			if (tabWidth > 0) {
				return tabWidth;
			}
		}
		return super.getTabWidth(sourceViewer);
	}

	@Override
	public IReconciler getReconciler(ISourceViewer sourceViewer) {
		if (fEditor instanceof WebLingoEditor) {
			// No reconciler means no background parsing and no spelling checks for these editors.
			return null;
		}

		CompositeReconcilingStrategy strategies = new CompositeReconcilingStrategy();
		strategies.addStrategy(new OScriptReconcilingStrategy(fEditor));
		// The spelling preference is read only while the reconciler is built, so a later change
		// applies only to a reconciler built afterwards.
		if (EditorsUI.getPreferenceStore().getBoolean("spellingEnabled")) {
			SpellingService spellingService= EditorsUI.getSpellingService();
			strategies.addStrategy(new OScriptSpellingReconcileStrategy(sourceViewer, spellingService));
		}
		// Passing false makes the reconciler non-incremental, so the strategies are given the
		// whole document each time.
		return new MonoReconciler(strategies, false);
	}

	/**
	 * Set up the damagers and repairers, which determine what changes would be
	 * reported, and how they would get colorized.
	 * 
	 * @param pr Presentation reconciler to return the changes to.
	 * @param contentType The type of the change.
	 */
	protected void setDamagerRepairer(PresentationReconciler pr, String contentType) {
		// Colour and style are captured when this is called; a later style change needs a new
		// presentation reconciler.
		Color color = OScriptTextStyleProvider.getInstance().getColor(contentType);
		int style = OScriptTextStyleProvider.getInstance().getTextStyle(contentType);
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(
				new SingleTokenScanner(new TextAttribute(color, null, style)));
		pr.setDamager(dr, contentType);
		pr.setRepairer(dr, contentType);
	}

	/**
	 * Rules for source scanner.  This is used in regard to giving keywords the right
	 * color, and to highlight any sort of translate brackets.
	 * 
	 * @return rule-based scanner rules.
	 */
	public IRule[] createSourceScannerRules() {
		List<IRule> rules = new ArrayList<IRule>();
		// RuleBasedScanner tries these rules in list order at each position and keeps the first
		// token that is not undefined.
		rules.add(new WhitespaceRule(new OScriptWhitespaceDetector()));
		// A token with null data leaves identifiers that are in none of the word lists in the
		// default colouring.
		IToken defaultToken = new Token(null);
		IToken xlateToken = new Token(getTextAttribute(OSCRIPT_XLATE));
		rules.add(new XlateRule(xlateToken));
		// The third argument makes the word rule ignore case, so "IF" and "if" both get the
		// keyword token.
		WordRule oscriptWordRule = new WordRule(new OScriptWordDetector(), defaultToken, true);
		IToken keywordToken = new Token(getTextAttribute(OSCRIPT_KEYWORD));
		for (String s : ParserUtils.KEYWORDS) {
			oscriptWordRule.addWord(s, keywordToken);
		}
		// Words are stored in one map, so a word listed in several groups keeps the token added
		// last: a builtin name beats a type, and a type beats a keyword.
		IToken typeToken = new Token(getTextAttribute(OSCRIPT_TYPE));
		for (String s : OScriptLanguage.TYPES) {
			oscriptWordRule.addWord(s, typeToken);
		}
		List<String> builtins = new ArrayList<String>();
		for (BuiltinClass builtinClass : OScriptLanguage.getBuiltinClasses()) {
			builtins.add(builtinClass.getName());
		}
		IToken builtinToken = new Token(getTextAttribute(OSCRIPT_BUILTIN));
		for (String s : builtins) {
			oscriptWordRule.addWord(s, builtinToken);
		}
		rules.add(oscriptWordRule);
		
		IRule[] result = new IRule[rules.size()];
		return rules.toArray(result);
	}

	/**
	 * Retrieving all the text attributes.
	 * 
	 * @param type Type of text
	 * @return attributes
	 */
	protected TextAttribute getTextAttribute(String type) {
		int textStyle = OScriptTextStyleProvider.getInstance().getTextStyle(type);
		Color textColor = OScriptTextStyleProvider.getInstance().getColor(type);
		return new TextAttribute(textColor, null, textStyle);
	}
	
	@Override
	public String getConfiguredDocumentPartitioning(ISourceViewer sourceViewer) {
		return "__oscript_partitioning";
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer sourceViewer) {
		// The array is one longer than the partition scanner's types because the default content
		// type is placed first.
		String[] contentTypes = new String[OScriptPartitionScanner.OSCRIPT_CONTENT_TYPES.length + 1];
		contentTypes[0] = IDocument.DEFAULT_CONTENT_TYPE;
		System.arraycopy(OScriptPartitionScanner.OSCRIPT_CONTENT_TYPES, 0, 
				contentTypes, 1, OScriptPartitionScanner.OSCRIPT_CONTENT_TYPES.length);
		return contentTypes;
	}

	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		// Preprocessor, long-string and hash-quoted-name partitions, and any other type, fall
		// through and get no hover.
		if (contentType.equals(IDocument.DEFAULT_CONTENT_TYPE)) {
			return new OScriptTextHover();
		} else if (contentType.equals("__oscript_documentation_comment")
				|| contentType.equals("__oscript_multiline_comment")
				|| contentType.equals("__oscript_singleline_comment")) {
			return new OScriptCommentTextHover(sourceViewer);
		} else if (contentType.equals("__oscript_double_quote_string")
				|| contentType.equals("__oscript_single_quote_string")) {
			return new OScriptStringTextHover();
		}
		return null;
	}

	@Override
	public IQuickAssistAssistant getQuickAssistAssistant(ISourceViewer sourceViewer) {		
		IQuickAssistAssistant quickAssist = new QuickAssistAssistant();
		IQuickAssistProcessor quickAssistProcessor = new NonNlsQuickAssistProcessor();
		quickAssist.setQuickAssistProcessor(quickAssistProcessor);
		// Quick assist proposals are shown with the information control creator from the
		// superclass.
		IInformationControlCreator creator = getInformationControlCreator(sourceViewer);
		quickAssist.setInformationControlCreator(creator);
		
		return quickAssist;
	}

	@Override
	public IAnnotationHover getAnnotationHover(ISourceViewer sourceViewer) {
		return new OScriptAnnotationHover();
	}	
	
	@Override
	public IAutoEditStrategy[] getAutoEditStrategies(ISourceViewer sourceViewer,
			String contentType) {
		// Web Lingo editors should not receive any auto edit support
		if (fEditor instanceof WebLingoEditor) {		    
			// Returns an empty array rather than null, so the viewer gets no strategies at all.
			return new IAutoEditStrategy[0];
		}
		
		// The default content type gets two strategies, auto-close first and indentation second;
		// other types get at most one.
		List<IAutoEditStrategy> autoEditStrategies = new ArrayList<IAutoEditStrategy>();
		if (contentType.equals("__oscript_documentation_comment")) {
			autoEditStrategies.add(new MultiLineCommentIndentAutoEditStrategy());
		}
		if (contentType.equals("__oscript_multiline_comment")) {
			autoEditStrategies.add(new MultiLineCommentIndentAutoEditStrategy());
		}
		if (contentType.equals("__oscript_singleline_comment")) {
			autoEditStrategies.add(new OScriptIndentAutoEditStrategy());
		}
		if (contentType.equals("__oscript_double_quote_string")) {
			autoEditStrategies.add(new AutoCloseAutoEditStrategy());
		}
		if (contentType.equals("__oscript_single_quote_string")) {
			autoEditStrategies.add(new AutoCloseAutoEditStrategy());
		}
		if (contentType.equals("__oscript_long_string")) {
			autoEditStrategies.add(new AutoCloseAutoEditStrategy());
		}		
		if (contentType.equals(IDocument.DEFAULT_CONTENT_TYPE)) {
			autoEditStrategies.add(new AutoCloseAutoEditStrategy());
			autoEditStrategies.add(new OScriptIndentAutoEditStrategy());
		}
		
		return autoEditStrategies.toArray(
				new IAutoEditStrategy[autoEditStrategies.size()]);
	}

	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sourceViewer) {
	    // Set the processor
		ContentAssistant assistant = new ContentAssistant();
		// A processor is registered only for the default content type, so no proposals appear
		// inside comments or strings.
		assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
		assistant.setContentAssistProcessor(new OScriptCompletionProcessor(), 
				IDocument.DEFAULT_CONTENT_TYPE);
		// Set sensible defaults
		assistant.enableAutoActivation(true);
		// Proposals pop up automatically 500 ms after an activation trigger.
		assistant.setAutoActivationDelay(500);
		assistant.setProposalPopupOrientation(IContentAssistant.PROPOSAL_OVERLAY);
		assistant.setContextInformationPopupOrientation(IContentAssistant.CONTEXT_INFO_ABOVE);		
		assistant.setInformationControlCreator(new IInformationControlCreator() {	
			public IInformationControl createInformationControl(Shell parent) {
				return new DefaultInformationControl(parent);
			}
		});

		return assistant;
	}
	
	@Override
	public IContentFormatter getContentFormatter(ISourceViewer sourceViewer) {
		IPreferenceStore prefs = OclipsePlugin.getDefault().getPreferenceStore();
		// Read on every call; OScriptSourceViewer.reloadFormatter calls this again so a changed
		// preference takes effect.
		boolean useNewFormat = prefs.getBoolean("com.weldero.cside.pref.format.useNewFormatter");
		
		if (useNewFormat) {
			// The master strategy formats default-type code and each slave strategy formats its
			// own comment or string type; preprocessor and hash-quoted-name partitions get no
			// slave.
			OScriptMultiPassContentFormatter formatter = new OScriptMultiPassContentFormatter(
					getConfiguredDocumentPartitioning(sourceViewer),
					IDocument.DEFAULT_CONTENT_TYPE);
			formatter.setMasterStrategy(new OScriptFormattingStrategy());
			formatter.setSlaveStrategy(new OScriptCommentFormattingStrategy(), "__oscript_documentation_comment");
			formatter.setSlaveStrategy(new OScriptCommentFormattingStrategy(), "__oscript_multiline_comment");
			formatter.setSlaveStrategy(new OScriptCommentFormattingStrategy(), "__oscript_singleline_comment");
			formatter.setSlaveStrategy(new OScriptStringFormattingStrategy(), "__oscript_long_string");
			formatter.setSlaveStrategy(new OScriptStringFormattingStrategy(), "__oscript_double_quote_string");
			formatter.setSlaveStrategy(new OScriptStringFormattingStrategy(), "__oscript_single_quote_string");	
			return formatter;
		} else {
			MultiPassContentFormatter formatter = new MultiPassContentFormatter(
					getConfiguredDocumentPartitioning(sourceViewer),
					IDocument.DEFAULT_CONTENT_TYPE);
			// The second argument is true only when the editor is a ScriptFeatureEditor.
			IFormattingStrategy strat = new ParseTreeFormattingStrategy(sourceViewer, fEditor instanceof ScriptFeatureEditor);
			formatter.setMasterStrategy(strat);
			return formatter;
		}
	}

	@Override
	public String[] getDefaultPrefixes(ISourceViewer sourceViewer, String contentType) {
		// An OScriptSourceViewer is also a SourceViewer, so every content type in it gets "//"
		// through one branch or the other; only viewers that are not SourceViewers reach the
		// superclass.
		if (sourceViewer instanceof OScriptSourceViewer &&
				(contentType.equals(IDocument.DEFAULT_CONTENT_TYPE) 
				|| contentType.equals("__oscript_singleline_comment"))) {
			return new String[] { "//" }; //$NON-NLS-1$
		} else if (sourceViewer instanceof SourceViewer) {
			return new String[] { "//" }; //$NON-NLS-1$
		}
		return super.getDefaultPrefixes(sourceViewer, contentType);
	}

}
