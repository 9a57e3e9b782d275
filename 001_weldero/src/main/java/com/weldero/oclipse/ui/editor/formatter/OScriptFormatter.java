/*
 * Turns OScript source text into Eclipse text edits that reindent, respace and rewrap it, or
 * rewrites one block comment. reformat lexes the whole input into _tokens, parses it into _ast
 * where it can, and lets a TokenTraverser walk the tokens line by line. Line objects and the AST
 * visitor finders answer questions about each line, and the inner Formatter and
 * ContinuationLineFormatter record insert, replace and delete edits in a ResultBuilder. Every edit
 * refers to offsets in the unchanged input, and format gathers the edits into one MultiTextEdit.
 * Each reformat call runs a single FormatPass, and the setters must fill the shared fields that
 * reformat, traverse and getOptions read before it is called.
 */
package com.weldero.oclipse.ui.editor.formatter;

import com.weldero.hlogger.HLogger;
import com.weldero.hlogger.IHLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.model.language.OScriptLanguage;
import com.weldero.oclipse.ui.editor.ast.OScriptAST;
import com.weldero.oclipse.ui.preferences.LineSeperator;
import com.weldero.oclipse.ui.preferences.Messages;
import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.Conditional;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.ListLiteral;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.stmt.CForLoop;
import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.parser.AST.stmt.If;
import com.weldero.oscript.parser.AST.stmt.Repeat;
import com.weldero.oscript.parser.AST.stmt.Return;
import com.weldero.oscript.parser.AST.stmt.Switch;
import com.weldero.oscript.parser.AST.stmt.VarDecl;
import com.weldero.oscript.parser.AST.stmt.While;
import com.weldero.oscript.parser.ASTBuilder;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.ILogger;
import com.weldero.oscript.parser.InvalidParseException;
import com.weldero.oscript.parser.Location;
import com.weldero.oscript.parser.OScriptBaseVisitor;
import com.weldero.oscript.parser.OScriptLexer;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.oscript.parser.OScriptToken;
import com.weldero.oscript.parser.OScriptTokenFactory;
import com.weldero.oscript.parser.ParentSetter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.tree.RuleNode;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.TextUtilities;
import org.eclipse.jface.text.TypedPosition;
import org.eclipse.text.edits.DeleteEdit;
import org.eclipse.text.edits.InsertEdit;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Instances come only from create(). reformat rebuilds _tokens, _ast, the traverser and the
 * options on each call, while builtins is filled on the first call and then kept.
 */
public class OScriptFormatter {
    /**
     * Chooses what one traverse records. BASIC reindents every line and adds spacing, line endings
     * and capitalization. LINES inserts blank lines, splits lines longer than targetLineLength and
     * reindents continuation lines. ALIGN and ALIGN_DEFAULTS only reindent continuation lines, and
     * traverse handles the two alike.
     */
    public enum FormatPass {
        BASIC, LINES, ALIGN, ALIGN_DEFAULTS
    }

    private static final IHLogger log = HLogger.getLogger();

    /**
     * Holds the whole document text. reformat lexes all of it even when a region is set, so token
     * offsets, and with them every edit offset, are document offsets.
     */
    private java.lang.String input = "";
    /**
     * Together with length, this is the region to format. traverse limits itself to the region
     * only when offset is nonzero and length is positive and shorter than the input; otherwise it
     * formats from the first token to the last.
     */
    private int offset = 0;
    private int length = 0;
    /**
     * Holds the document's line delimiter. ContinuationLineFormatter uses it for the breaks it
     * inserts, and getOptions uses it in place of the lineEnding preference whenever length
     * differs from the input length.
     */
    private java.lang.String docLineDelimiter = TextUtilities.DELIMITERS[0];

    /**
     * Maps preference keys to string values and is read by getOptions; a key that is absent leaves
     * the default in Options.
     */
    private java.util.Map<java.lang.String, java.lang.String> preferences = new HashMap<>();
    /**
     * Holds the canonical spellings of the builtin class names. reformat loads them once from
     * OScriptLanguage, and they are passed to OScriptToken.isBuiltin to detect and respell
     * builtins.
     */
    private java.util.List<java.lang.String> builtins = new ArrayList<>();
    /**
     * Token stream over the whole input, filled completely by reformat before a TokenTraverser is
     * built. Line, the finders and the traverser all address tokens in it by token index.
     */
    private CommonTokenStream _tokens;

    /**
     * Current indentation measured in columns, not tab characters. traverse moves it by tabWidth
     * as blocks open and close, and getIndent converts it into tabs or spaces.
     */
    private int _indent = 0;
    /**
     * Holds the indentation saved at an ifdef or ifndef line and restored at the matching
     * preprocessor else line, so both branches start at the same column.
     */
    private int _preProcIndent = 0;

    private TokenTraverser tokenTraverser;
    private Options _options;
    /**
     * Root of the syntax tree built by getAST, with parents set by ParentSetter. When it is null,
     * the AST-based finders are skipped and line splitting falls back to token scans or does
     * nothing.
     */
    private ASTBase _ast;

    /**
     * Holds the default formatting settings. getOptions creates a new instance and overwrites the
     * fields named by preference keys each time traverse or reformatComment runs.
     */
    private class Options {
        public boolean useTabs = true;
        /**
         * Every column computation divides by this value or takes the remainder by it, so it must
         * be greater than zero.
         */
        public int tabWidth = 4;
        public boolean insertSpaceAfterComma = true;
        public boolean insertSpaceAtParentheses = true;
        public boolean insertSpaceAtBraces = true;
        public boolean insertSpaceAtBinaryOps = true;
        public boolean insertSpaceBeforeUnaryOps = true;
        public boolean replaceLineDelimiters = true;
        /**
         * The delimiter written by the BASIC and LINES edits. It starts as the LineSeperator
         * preference value, and getOptions may replace it with the document's delimiter.
         */
        public java.lang.String lineDelimiter = LineSeperator.INSTANCE.getPrefValue();
        /**
         * adjustLineLength compares this with Line.getEffectiveLength, which counts a tab up to
         * the next tab stop, to decide whether to split a line.
         */
        public int targetLineLength = 120;
        /**
         * Nesting limit for splitting. ListElementFinder only descends into list literals whose
         * first token has a smaller nestingDepth, and splitArgumentList leaves commas with a
         * greater nestingDepth on their line.
         */
        public int maxNestingForLineSplit = 2;
        public boolean removeTrailingWhitespace = true;
        public boolean insertLineAtControlStmts = true;
        public boolean insertLineAfterVarDecl = true;
        public boolean fixKeywordCapitalization = true;
        public boolean fixBuiltinCapitalization = true;
        public boolean fixBoolLiteralCapitalization = true;
        public boolean commentAlignLines = true;
        public boolean commentInsertAsterisk = true;
        /**
         * When true, comment tokens whose text equals onTag or offTag, ignoring case, switch
         * formatting on or off for the tokens that follow.
         */
        public boolean useOnOffTags = false;
        public java.lang.String onTag = "@format:on";
        public java.lang.String offTag = "@format:off";
    }

    /**
     * Accumulates edits in the order they are recorded. Nothing is applied here, and all offsets
     * refer to the original input.
     */
    private class ResultBuilder {
        private java.util.List<TextEdit> edits = new ArrayList<>();

        public ResultBuilder() {
        }

        public void insert(int offset, java.lang.String insert) {
            edits.add(new InsertEdit(offset, insert));
        }

        public void replace(int offset, int length, java.lang.String replace) {
            edits.add(new ReplaceEdit(offset, length, replace));
        }

        public void delete(int offset, int length) {
            edits.add(new DeleteEdit(offset, length));
        }

        public java.util.List<TextEdit> getEdits() {
            return edits;
        }
    }

    private static class CommentFormatter {
        /**
         * Split on CR LF, CR or LF, but format only checks it for null; the output is built from
         * lineStreamSupplier.
         */
        private List<String> lines;

        /**
         * Yields a new stream over the comment lines on every call, because computeAlignmentColumn
         * and format each consume one stream.
         */
        private Supplier<Stream<String>> lineStreamSupplier;

        /**
         * Column at which text after documentation tags is aligned; computeAlignmentColumn sets it
         * before any line is formatted.
         */
        private int alignCol;
        private String indent;

        private boolean alignLines;
        /**
         * A tag line turns this on and an empty comment line turns it off, so lines that follow a
         * tag are treated as its continuation and padded to alignCol.
         */
        private boolean alignOnDocuTagCols;
        private boolean insertAsteriskAtLine;
        private String lineDelimiter = LineSeperator.INSTANCE.getPrefValue();

        // when this is true, we presume the comment start token is not aligned with the left margin (slash-star should
        // be as the first characters in the line) and do not auto-format:
        private boolean doNotFormat = false;

        public static CommentFormatter create() {
            return new CommentFormatter();
        }

        public CommentFormatter setOptions(boolean align, boolean insertAsterisk, String lineDel) {
            this.alignLines = align;
            this.insertAsteriskAtLine = insertAsterisk;
            this.lineDelimiter = lineDel;
            return this;
        }

        // this is the starting entry point:
        public CommentFormatter setInput(String comment) {
            // BufferedReader.lines splits at LF, CR or CR LF and drops the terminators, so
            // getFormattedLine appends lineDelimiter to each line instead.
            lineStreamSupplier = () -> new BufferedReader(new StringReader(comment)).lines();
            lines = new ArrayList<String> (Arrays.asList(comment.split("\r\n|\r|\n")));
            this.indent = comment.substring(0, comment.indexOf("/*"));
            if (indent.trim().length() != 0)
                doNotFormat = true;
            return this;
        }

        // executed to run the formatting:
        public String format() {
            Assert.isNotNull(lines);
            java.lang.StringBuilder sb = new java.lang.StringBuilder();
            // When doNotFormat is set, the builder stays empty and the empty string is returned.
            if (!doNotFormat) {
                computeAlignmentColumn();
                // Reset on every call, so tag state from an earlier format call cannot carry over
                // to the first line.
                this.alignOnDocuTagCols = false;
                // Each output line is the indent, the reworked line and lineDelimiter, so the
                // result always ends with a delimiter.
                lineStreamSupplier.get().map(line -> getFormattedLine(line)).forEach(l -> sb.append(l));
            }
            return sb.toString();
        }

        // calculate the maximum column where we need to align formatted lines:
        private void computeAlignmentColumn() {
            // Any line with an '@' followed by a word character anywhere counts here.
            // getFormattedLine only treats lines that start with such a tag as tag lines, so the
            // column may come from a line that is not itself aligned.
            alignCol = 0;
            lineStreamSupplier.get().filter(l -> l.trim().matches(".*@\\w.*")).collect(Collectors.toList())
                    .forEach(line -> {
                        // Strips a leading asterisk by cutting the untrimmed line after its first
                        // '*'.
                        java.lang.String l = line.trim().startsWith("*") ? line.substring(line.indexOf('*') + 1).trim()
                                : line.trim();
                        // At most three words are measured. " * @param name the value" gives
                        // "@param name the " of length 16, so alignCol becomes 19, and "@return
                        // text" gives 13 + 3 = 16. The largest value over all tag lines wins.
                        java.lang.String[] parts = l.split("\\s+", 4);
                        java.lang.StringBuilder sb = new java.lang.StringBuilder();
                        for (int i = 0; i < Math.min(parts.length, 3); i++) {
                            sb.append(parts[i]);
                            sb.append(" ");
                        }
                        if (sb.length() + 3 > alignCol)
                            alignCol = sb.length() + 3;
                    });
        }

        // method to format a single line:
        private String getFormattedLine(String line) {
            // trimmedLine keeps any leading asterisk and is what gets written. rawLine drops the
            // asterisk and is used only to recognise tags and empty lines.
            java.lang.String trimmedLine = line.trim();
            java.lang.String rawLine = trimmedLine;
            if (rawLine.startsWith("*"))
                rawLine = rawLine.substring(rawLine.indexOf('*') + 1).trim();
            // True only when the text after an optional leading '*' starts with '@' and a word
            // character, as in "@param".
            boolean hasDocuTag = rawLine.matches("@\\w.*");

            java.lang.StringBuilder sb = new java.lang.StringBuilder(indent);
            // The opening line is copied unchanged after the indent.
            if (trimmedLine.startsWith("/*")) {
                sb.append(trimmedLine);
            } else if (trimmedLine.contains("*/")) {
                // handle end of comment block:
                if (alignLines && trimmedLine.equals("*/"))
                    sb.append(" "); // align end-of-comment with first line body
                sb.append(trimmedLine);
            } else {
                // insert a missing asterisk at the start of the line:
                if (insertAsteriskAtLine && !trimmedLine.startsWith("*"))
                    sb.append(" * ");
                if (alignLines && trimmedLine.startsWith("*"))
                    sb.append(" "); // align asterisk with first '/*'

                // A tag line is rebuilt as alignOnColumns output, prefixed with "* " when the line
                // had an asterisk. It also turns on continuation alignment for the lines after it.
                if (hasDocuTag) {
                    alignOnDocuTagCols = true;
                    if (trimmedLine.startsWith("*"))
                        trimmedLine = new java.lang.StringBuilder("* ")
                                .append(alignOnColumns(trimmedLine.substring(trimmedLine.indexOf('*') + 1).trim()))
                                .toString();
                    else
                        trimmedLine = alignOnColumns(trimmedLine);
                } else {

                    if (alignLines)
                        trimmedLine = trimmedLine.trim();
                    // Continuation text after a tag is padded so it starts at alignCol after any
                    // "* ". A line that is empty or holds only "*" is left as it is.
                    if (alignOnDocuTagCols && trimmedLine.length() > 0 && !trimmedLine.equals("*")) {
                        if (trimmedLine.startsWith("*"))
                            trimmedLine = new java.lang.StringBuilder("* ").append(
                                    alignOnLastColumn(trimmedLine.substring(trimmedLine.indexOf('*') + 1).trim()))
                                    .toString();
                        else
                            trimmedLine = alignOnLastColumn(trimmedLine);

                        // Removes trailing whitespace left by the padding or by the original text.
                        trimmedLine = trimmedLine.replaceFirst("\\s+$", "");
                    }
                    // An empty body line, including one holding only '*', ends the tag's
                    // continuation block.
                    if (rawLine.length() == 0)
                        alignOnDocuTagCols = false;
                }
                sb.append(trimmedLine);
            }
            sb.append(lineDelimiter);
            return sb.toString();
        }

        // align lines with preceding javadoc tag:
        private String alignOnLastColumn(String l) {
            // Pads a single space to alignCol characters and appends l, so with alignCol 19 the
            // text starts after 19 spaces.
            return String.format(new java.lang.StringBuilder("%-").append(alignCol).append("s%s").toString(), " ", l);
        }

        // split a docu tag line into fields and align the trailing text:
        private String alignOnColumns(String l) {

            // Splits into at most four fields, the fourth keeping the rest of the line with its
            // inner spacing. With four fields, the first three plus spaces are padded to alignCol:
            // "@param name the value" with alignCol 19 becomes "@param name the", four spaces and
            // "value". With fewer fields, the words are joined with a trailing space and not
            // padded.
            java.lang.String[] parts = l.split("\\s+", 4);
            java.lang.StringBuilder sb1 = new java.lang.StringBuilder();
            for (int i = 0; i < (parts.length == 4 ? parts.length - 1 : parts.length); i++) {
                sb1.append(parts[i]);
                sb1.append(" ");
            }
            String p1 = sb1.toString();
            String aligned;

            // if there are 4 words or more statemet must end with text -> treat as free-text:
            if (parts.length == 4)
                aligned = String.format(new java.lang.StringBuilder("%-").append(alignCol).append("s%s").toString(),
                        p1, parts[3]);
            else
                aligned = p1;
            return aligned;
        }
    }

    /**
     * Decides whether a line starts a variable declaration. It walks the whole AST and, for an Id
     * starting on the line whose parent is a VarDecl, records the line of the declaration's last
     * token. The parent link exists because getAST runs ParentSetter.
     */
    private class VarDeclFinder extends ASTVisitor {
        private final Line _line;
        private boolean _isVarDecl;
        private int _endLine;

        public VarDeclFinder(Line l) {
            _line = l;
            _isVarDecl = false;
            _endLine = 0;
        }

        public boolean isVarDecl() {
            return _isVarDecl;
        }

        public int getEndLine() {
            return _endLine;
        }

        @Override
        public void visit(Id node) {
            if (isOnLine(node.getContext())) {
                if (node.getParent() instanceof VarDecl) {
                    _isVarDecl = true;
                    VarDecl vd = (VarDecl) node.getParent();
                    // A later matching Id overwrites the end line. _endLine stays 0 when nothing
                    // matches, but callers read it only after isVarDecl is true.
                    _endLine = vd.getContext().getStop().getLine();
                }
            }
            super.visit(node);
        }

        // filter for line number (we return the AST nodes that match the searched-for line number):
        private boolean isOnLine(ParserRuleContext ctx) {
            if (ctx != null) {
                if (ctx.getStart().getLine() == _line.getStartToken().getLine())
                    return true;
            } else
                return false;
            return false;
        }
    }

    /**
     * Finds a control statement starting on the given line and keeps the token that ends its
     * header, so insertLineAtCtrlStmt knows after which line to add a blank one. A matching node
     * is not descended into; nodes that do not match are, and a later match on the same line
     * overwrites the token.
     */
    private class ControlStmtFinder extends ASTVisitor {
        private final Line _line;
        private Token _stopToken;

        public ControlStmtFinder(Line l) {
            _line = l;
            _stopToken = null;
        }

        public Token getStopToken() {
            return _stopToken;
        }

        // filter for line number (we return the AST nodes that match the searched-for line number):
        private boolean isOnLine(ParserRuleContext ctx) {
            if (ctx != null) {
                if (ctx.getStart().getLine() == _line.getStartToken().getLine())
                    return true;
            } else
                return false;
            return false;
        }

        @Override
        public void visit(Conditional node) {
            if (isOnLine(node.getContext())) {
                // For a conditional expression, the whole expression's last token is kept.
                _stopToken = node.getContext().getStop();
            } else {
                super.visit(node);
            }
        }

        @Override
        public void visit(CForLoop node) {
            if (isOnLine(node.getContext())) {
                // The header of a C-style for loop ends with its increment expression.
                _stopToken = node.getIncrExpr().getContext().getStop();
            } else {
                super.visit(node);
            }
        }

        @Override
        public void visit(ForEach node) {
            if (isOnLine(node.getContext())) {
                // The header of a for-each loop ends with the expression being looped over.
                _stopToken = node.getLoopOver().getContext().getStop();
            } else {
                super.visit(node);
            }
        }

        @Override
        public void visit(If node) {
            // Every condition of the if is tried, so a line holding an elseif condition matches as
            // well as the if line. The first match ends the visit without descending.
            for (ExprBase condition : node.getConditions()) {
                if (isOnLine(condition.getContext())) {
                    _stopToken = condition.getContext().getStop();
                    return;
                }
            }
            super.visit(node);
        }

        @Override
        public void visit(Repeat node) {
            // Both the repeat line and the until line are recognised. On the repeat line, the kept
            // token is the statement's first token, so the header ends on that same line.
            if (isOnLine(node.getContext())) {
                _stopToken = node.getContext().getStart(); // put empty line before "repeat"
            } else if (isOnLine(node.getCondition().getContext())) {
                _stopToken = node.getContext().getStop(); // put empty line at end of "until" line
            } else {
                super.visit(node);
            }
        }

        @Override
        public void visit(Switch node) {
            if (isOnLine(node.getContext())) {
                // A switch header ends with the switch value.
                _stopToken = node.getSwitchValue().getContext().getStop();
            } else {
                super.visit(node);
            }
        }

        @Override
        public void visit(While node) {
            if (isOnLine(node.getContext())) {
                // A while header ends with its condition.
                _stopToken = node.getCondition().getContext().getStop();
            } else {
                super.visit(node);
            }
        }

        @Override
        public void visit(Return node) {
            if (isOnLine(node.getContext())) {
                // A return statement counts as a whole, up to its last token.
                _stopToken = node.getContext().getStop();
            } else {
                super.visit(node);
            }
        }
    }

    /**
     * Collects the entries of list literals that lie entirely inside the token range
     * _start.._stop, and turns them into the tokens formatList edits: entry starts, commas after
     * entries and line breaks between entries. Nested lists are collected only while the enclosing
     * literal's first token has a nestingDepth below _maxNesting.
     */
    private class ListElementFinder extends ASTVisitor {
        private final Token _start;
        private final Token _stop;
        private final int _maxNesting;
        private java.util.List<ListLiteral.ListEntry> _listEntries;

        public ListElementFinder(Token start, Token stop, int maxNesting) {
            _start = start;
            _stop = stop;
            _maxNesting = maxNesting;
            _listEntries = new ArrayList<>();
        }

        /**
         * Returns start tokens in collection order, so an outer list's entries come before those
         * of lists nested in it.
         */
        public java.util.List<Token> getEntryStartTokens() {
            if (_listEntries != null) {
                java.util.List<Token> startTokens = new ArrayList<>();
                for (ListLiteral.ListEntry entry : _listEntries) {
                    ExprBase val = entry.getValue();
                    Token valStart = val.getContext().getStart();
                    startTokens.add(valStart);
                }
                return startTokens;
            }
            return new ArrayList<>();
        }

        /**
         * For each entry, returns the first comma from the entry's last token up to, but not
         * including, _stop. An entry with no such comma adds nothing. The last entry of a nested
         * list can return the comma after the nested list, the same comma another entry returns.
         */
        public java.util.List<Token> getLineEndTokens() {
            if (_listEntries != null) {
                java.util.List<Token> stopTokens = new ArrayList<>();
                for (ListLiteral.ListEntry entry : _listEntries) {
                    ExprBase val = entry.getValue();
                    Token valStop = val.getContext().getStop();
                    for (int i = valStop.getTokenIndex(); i < _stop.getTokenIndex(); i++) {
                        Token t = _tokens.get(i);
                        if (t.getType() == OScriptLexer.COMMA) {
                            stopTokens.add(t);
                            break;
                        }
                    }
                }
                return stopTokens;
            }
            return new ArrayList<>();
        }

        /**
         * For each pair of neighbouring entries, takes the first line-end token strictly between
         * them. The results are made distinct and sorted by token index, so each existing break
         * appears once.
         */
        public java.util.List<Token> getLineBreakTokens() {
            if (_listEntries != null) {
                java.util.List<Token> lineBreaks = new ArrayList<>();
                for (int i = 0; i < _listEntries.size() - 1; i++) {
                    ListLiteral.ListEntry entry = _listEntries.get(i);
                    ExprBase val1 = entry.getValue();
                    Token val1Stop = val1.getContext().getStop();
                    ListLiteral.ListEntry next = _listEntries.get(i + 1);
                    ExprBase val2 = next.getValue();
                    Token val2Start = val2.getContext().getStart();
                    for (int tIndex = val1Stop.getTokenIndex() + 1; tIndex < val2Start.getTokenIndex(); tIndex++) {
                        Token t = _tokens.get(tIndex);
                        if (t instanceof OScriptToken && ((OScriptToken) t).isLineEnd()) {
                            lineBreaks.add(t);
                            break;
                        }
                    }
                }
                return lineBreaks.stream().distinct().sorted(new Comparator<Token>() {
                    @Override
                    public int compare(Token arg0, Token arg1) {
                        return arg0.getTokenIndex() - arg1.getTokenIndex();
                    }
                }).collect(Collectors.toList());
            }
            return new ArrayList<>();
        }

        // collect the entries of list literals within the token range:
        @Override
        public void visit(ListLiteral l) {
            // A literal that reaches outside the range is neither collected nor descended into.
            if (l.getContext().getStart().getTokenIndex() >= _start.getTokenIndex()
                    && l.getContext().getStop().getTokenIndex() <= _stop.getTokenIndex()) {
                _listEntries.addAll(l.getListEntries());
                Token llStart = l.getContext().getStart();
                if (llStart instanceof OScriptToken && ((OScriptToken) llStart).nestingDepth < _maxNesting)
                    super.visit(l);
            }
        }
    }

    /**
     * Keeps the argument declarations of a Function whose first token lies within _start.._stop. A
     * later matching Function overwrites the list, and with no match the list stays empty. The
     * visitor does not descend into the Function.
     */
    private class FunctionArgumentFinder extends ASTVisitor {
        private final Token _start;
        private final Token _stop;
        private java.util.List<Function.ArgDecl> _arguments;

        public FunctionArgumentFinder(Token start, Token stop) {
            _start = start;
            _stop = stop;
            _arguments = new ArrayList<>();
        }

        public java.util.List<Function.ArgDecl> getFunctionArguments() {
            return _arguments;
        }

        @Override
        public void visit(Function f) {
            if (f.getContext().getStart().getTokenIndex() >= _start.getTokenIndex()
                    && f.getContext().getStart().getTokenIndex() <= _stop.getTokenIndex()) {
                _arguments = f.getArguments();
            }
        }
    }

    /**
     * Looks for the Call whose token range contains _token. Calls are not descended into, so the
     * outermost enclosing call is found. Until a match, _start, _stop and _arguments hold the last
     * visited call; once _isFunctionCall is set, they stay fixed.
     */
    private class FunctionCallContextFinder extends ASTVisitor {
        private final Token _token;
        private Token _start;
        private Token _stop;
        private boolean _isFunctionCall;
        private java.util.List<ExprBase> _arguments;
        private Token _receiver;

        public FunctionCallContextFinder(Token t) {
            _token = t;
            _isFunctionCall = false;
            _start = null;
            _stop = null;
            _arguments = new ArrayList<>();
            _receiver = null;
        }

        public boolean isFunctionCall() {
            return _isFunctionCall;
        }

        public Token getStartToken() {
            return _start;
        }

        public Token getStopToken() {
            return _stop;
        }

        public Token getReceiver() {
            return _receiver;
        }

        public java.util.List<ExprBase> getArguments() {
            return _arguments;
        }

        public void visit(Call node) {
            if (!_isFunctionCall) {
                _arguments = node.getArguments();
                _start = node.getContext().getStart();
                _stop = node.getContext().getStop();
                if (_token.getTokenIndex() >= _start.getTokenIndex() && _token.getTokenIndex() <= _stop.getTokenIndex()) {
                    // The receiver's first token gives formatFunctionCall its column and, through
                    // its nestingDepth, decides whether that call is handled at all.
                    _receiver = node.getReceiver().getContext().getStart();
                    _isFunctionCall = true;
                }
            }
        }
    }

    /**
     * Tests whether _token lies in a function header, from its first token through the first ')'
     * found depth-first in the function's parse tree. A function whose parse parent is a
     * FeatureContext starts at that feature's first token, and one directly in a script body
     * starts at its own first token; other functions are ignored. The first header that contains
     * the token wins.
     */
    private class FunctionDefinitionContextFinder extends ASTVisitor {
        private final Token _token;
        private Token _functionStartToken;
        private Token _functionStopToken;
        private boolean _isFunctionDefinition;

        public FunctionDefinitionContextFinder(Token t) {
            _token = t;
            _isFunctionDefinition = false;
        }

        public boolean isFunctionDefinition() {
            return _isFunctionDefinition;
        }

        public Token getFunctionStartToken() {
            return _functionStartToken;
        }

        public Token getFunctionStopToken() {
            return _functionStopToken;
        }

        @Override
        public void visit(Function func) {
            if (!_isFunctionDefinition) {
                if (func.getContext().getParent() instanceof OScriptParser.FeatureContext) {
                    _functionStartToken = func.getContext().getParent().getStart();
                    // shouldVisitNextChild stops the walk once a child yields a token, so the
                    // result is the first RPAREN in tree order, or null when there is none.
                    _functionStopToken = func.getContext().accept(new OScriptBaseVisitor<Token>() {
                        @Override
                        protected boolean shouldVisitNextChild(RuleNode node, Token currentResult) {
                            if (currentResult != null)
                                return false;
                            return true;
                        }

                        @Override
                        public Token visitTerminal(TerminalNode tn) {
                            if (tn.getSymbol().getType() == OScriptLexer.RPAREN)
                                return tn.getSymbol();
                            return null;
                        }
                    });

                    // Both tokens must exist, so a function without a ')' never matches.
                    if (_functionStartToken != null && _functionStopToken != null) {
                        if (_token.getTokenIndex() >= _functionStartToken.getTokenIndex() && _token.getTokenIndex() <= _functionStopToken.getTokenIndex())
                            _isFunctionDefinition = true;
                    }
                } else if (func.getContext().getParent() instanceof OScriptParser.ScriptBodyContext) {
                    _functionStartToken = func.getContext().getStart();
                    _functionStopToken = func.getContext().accept(new OScriptBaseVisitor<Token>() {
                        @Override
                        protected boolean shouldVisitNextChild(RuleNode node, Token currentResult) {
                            if (currentResult != null)
                                return false;
                            return true;
                        }

                        @Override
                        public Token visitTerminal(TerminalNode tn) {
                            if (tn.getSymbol().getType() == OScriptLexer.RPAREN)
                                return tn.getSymbol();
                            return null;
                        }
                    });
                    if (_functionStartToken != null && _functionStopToken != null) {
                        if (_token.getTokenIndex() >= _functionStartToken.getTokenIndex() && _token.getTokenIndex() <= _functionStopToken.getTokenIndex())
                            _isFunctionDefinition = true;
                    }
                }
            }
        }
    }

    /**
     * Reports whether _token lies inside a list literal or an assoc literal and keeps that
     * literal's bounds. Lists are not descended into, so the outermost enclosing list is found.
     * Assoc literals are descended into until one matches, and a list inside one then overwrites
     * the bounds.
     */
    private class LiteralContextFinder extends ASTVisitor {
        private final Token _token;
        private boolean _isListLiteral;
        private boolean _isAssocLiteral;
        private Token _literalStartToken;
        private Token _literalStopToken;

        public LiteralContextFinder(Token t) {
            _token = t;
            _isListLiteral = false;
            _isAssocLiteral = false;
            _literalStartToken = null;
            _literalStopToken = null;
        }

        public boolean isListLiteral() {
            return _isListLiteral;
        }

        public boolean isAssocLiteral() {
            return _isAssocLiteral;
        }

        public Token getLiteralStartToken() {
            return _literalStartToken;
        }

        public Token getLiteralStopToken() {
            return _literalStopToken;
        }

        @Override
        public void visit(AssocLiteral a) {
            if (!_isAssocLiteral) {
                Token start = a.getContext().getStart();
                Token stop = a.getContext().getStop();
                if (_token.getTokenIndex() >= start.getTokenIndex() && _token.getTokenIndex() <= stop.getTokenIndex()) {
                    _literalStartToken = start;
                    _literalStopToken = stop;
                    _isAssocLiteral = true;
                } else {
                    _isAssocLiteral = false;
                }
                // Descends even when this literal does not contain the token, so literals nested
                // in it are still checked.
                super.visit(a);
            }
        }

        @Override
        public void visit(ListLiteral l) {
            if (!_isListLiteral) {
                Token start = l.getContext().getStart();
                Token stop = l.getContext().getStop();
                if (_token.getTokenIndex() >= start.getTokenIndex() && _token.getTokenIndex() <= stop.getTokenIndex()) {
                    _literalStartToken = start;
                    _literalStopToken = stop;
                    _isListLiteral = true;
                } else {
                    _isListLiteral = false;
                }
            }
        }
    }

    /**
     * Accepts _token as opening a script block only if it is the first token whose text is
     * "script", ignoring case, at or after a Script node's first token, and it lies on that node's
     * first line.
     */
    private class BlockFinder extends ASTVisitor {
        private final Token _token;
        private boolean _isScriptBlock = false;

        public BlockFinder(Token t) {
            _token = t;
        }

        public boolean isScriptBlock() {
            return _isScriptBlock;
        }

        @Override
        public void visit(Script node) {
            Token scriptStart = node.getContext().getStart();
            int startLine = scriptStart.getLine();
            // Steps forward token by token. A token with the text "script" must follow the node's
            // start, or the index runs past the end of the stream.
            while (!scriptStart.getText().equalsIgnoreCase("script")
            ) {
                scriptStart = _tokens.get(scriptStart.getTokenIndex() + 1);
            }
            if (scriptStart.getLine() == startLine) {
                if (_token.getTokenIndex() == scriptStart.getTokenIndex()) {
                    _isScriptBlock = true;
                }
            }
            super.visit(node);
        }
    }

    /**
     * Inner class to handle directly manipulating the tokens and producing the formatted result.
     */
    private class TokenTraverser {
        /**
         * Token count taken when the traverser is built; isValidIndex checks every index against
         * it.
         */
        private int _tokenSize;
        private Formatter _formatter;

        /**
         * Rewrites the whitespace between the parts of one construct spanning tokens
         * _start.._stop: list entries, parameters of a function header, or arguments of a call.
         * With fullFormat, which the Formatter's split methods pass, every part goes on a line of
         * its own. Without it, as adjustIndentation calls it, only parts that already begin a line
         * get new indentation.
         */
        private class ContinuationLineFormatter {
            private final Token _start;
            private final Token _stop;

            public ContinuationLineFormatter(Token start, Token stop) {
                _start = start;
                _stop = stop;
            }

            public void formatList(ResultBuilder builder, boolean fullFormat) {
                // Walks the whole AST to gather the entries of the list literals within the range.
                ListElementFinder f = new ListElementFinder(_start, _stop, _options.maxNestingForLineSplit);
                _ast.accept(f);
                java.util.List<Token> elementStarts = f.getEntryStartTokens();
                java.util.List<Token> lineEnds = f.getLineEndTokens();

                // Splits the entry column into whole tab stops and leftover spaces. With tabWidth
                // 4 and a column of 14, the indent is the indent for column 12 plus two spaces,
                // which is three tabs and two spaces when useTabs is set.
                int baseAlignRawCol = getListElementAlignCol();
                int nBasePaddingSpaces = baseAlignRawCol % _options.tabWidth;
                int baseAlignCol = baseAlignRawCol - nBasePaddingSpaces;
                java.lang.String baseIndent = getIndentForColumn(baseAlignCol);
                java.lang.StringBuffer sb = new java.lang.StringBuffer();
                for (int i = 0; i < nBasePaddingSpaces; i++)
                    sb.append(" ");
                java.lang.String basePaddingSpaces = sb.toString();
                java.lang.String indent = new java.lang.StringBuilder(baseIndent).append(basePaddingSpaces).toString();

                if (fullFormat) {
                    // For each comma after an entry, the run of whitespace and line-end tokens
                    // that follows it, up to the next code token or _stop, is replaced by
                    // docLineDelimiter and the entry indent, so the next entry starts a new line.
                    for (Token le : lineEnds) {
                        int wsLength = 0;
                        for (int wsIndex = le.getTokenIndex() + 1; wsIndex < _stop.getTokenIndex(); wsIndex++) {
                            Token t = _tokens.get(wsIndex);
                            if (t instanceof OScriptToken) {
                                if (t.getType() != OScriptLexer.WS && !((OScriptToken) t).isLineEnd())
                                    break;
                                wsLength += t.getText().length();
                            }
                        }
                        builder.replace(le.getStopIndex() + 1, wsLength, new java.lang.StringBuilder(docLineDelimiter).append(indent).toString());
                    }
                } else {
                    // Only existing breaks are touched: the text from after each break up to the
                    // next entry start is replaced by the indent.
                    java.util.List<Token> lineBreaks = f.getLineBreakTokens();
                    for (Token eol : lineBreaks) {
                        int wsStart = eol.getStopIndex() + 1;
                        // Of all entries starting after the break, the one with the lowest token
                        // index closes the region.
                        Token wsEndToken = elementStarts.stream().filter(t -> t.getStartIndex() > wsStart)
                                .sorted(new Comparator<Token>() {
                                    @Override
                                    public int compare(Token o1, Token o2) {
                                        return o1.getTokenIndex() - o2.getTokenIndex();
                                    }
                                }).findFirst().orElse(null);
                        if (wsEndToken instanceof OScriptToken) {
                            // Entries two or more levels deep get two extra spaces per level
                            // beyond the second. nestingDepth 3 gives one "  ", while depth 2 or
                            // less keeps the base indent.
                            int nesting = ((OScriptToken) wsEndToken).nestingDepth - 1;
                            java.lang.String nestedIndent = indent;
                            for (int n = 1; n < nesting; n++)
                                nestedIndent = new java.lang.StringBuilder(nestedIndent).append("  ").toString();
                            builder.replace(wsStart, wsEndToken.getStartIndex() - wsStart, nestedIndent);
                        }
                        else if (wsEndToken != null){
                            builder.replace(wsStart, wsEndToken.getStartIndex() - wsStart, indent);
                        }
                    }
                }
            }

            /**
             * Indents parameters one tabWidth past the header line's indentation. For each
             * parameter it reindents whose type and name are both Id nodes, it pads type, name and
             * default value into columns shared by all parameters. Without an AST nothing is done.
             */
            public void formatFunctionDef(ResultBuilder builder, boolean fullFormat) {
                if (_ast != null) {
                    FunctionArgumentFinder f = new FunctionArgumentFinder(_start, _stop);
                    _ast.accept(f);
                    Line l = new Line(_start.getLine());
                    // getCurrentIndent reads the header line's leading whitespace from the input,
                    // not from _indent.
                    int indentCol = getCurrentIndent(l.getStartToken()) + _options.tabWidth;
                    java.lang.String indent = getIndentForColumn(indentCol);
                    java.util.List<Function.ArgDecl> fArgs = f.getFunctionArguments();
                    int argNameAlignCol = getArgNameAlignCol(indentCol, fArgs);
                    int argDefaultValueAlignCol = getDefaultValueAlignCol(argNameAlignCol, fArgs);
                    for (Function.ArgDecl fArg : fArgs) {
                        Token argStartToken = fArg.getContext().getStart();
                        int argStartIdx = argStartToken.getStartIndex();
                        // p is the code token before the parameter: usually '(' or ',', or a line
                        // end when the parameter already begins a line. wsLength is the whitespace
                        // between them.
                        Token p = previousNonWhitespaceToken(previousToken(fArg.getContext().getStart()));
                        int wsLength = argStartIdx - p.getStopIndex() - 1;
                        boolean alignNameCol = false;
                        if (fullFormat) {
                            // If the parameter already starts a line, only its indentation
                            // changes; otherwise a break plus indent replaces the space after '('
                            // or ','.
                            if (p instanceof OScriptToken && ((OScriptToken) p).isLineEnd()) {
                                builder.replace(p.getStopIndex() + 1, wsLength, indent);
                            } else {
                                builder.replace(p.getStopIndex() + 1, wsLength,
                                        new java.lang.StringBuilder(docLineDelimiter).append(indent).toString());
                            }
                            alignNameCol = true;
                        } else {
                            Line argLine = new Line(argStartToken.getLine());
                            // In the non-full case, a parameter is reindented only when it is the
                            // first code token on its line.
                            if (nextNonWhitespaceToken(argLine.getStartToken()).getTokenIndex() == argStartToken.getTokenIndex()) {
                                builder.replace(p.getStopIndex() + 1, wsLength, indent);
                                alignNameCol = true;
                            }
                        }

                        if (alignNameCol && fArg.getType() instanceof Id && fArg.getName() instanceof Id) {
                            int startIdx = argStartToken.getStopIndex() + 1;
                            int stopIdx = fArg.getName().getContext().getStart().getStartIndex();
                            // Padding is measured on the line as it is in the input, from its
                            // start through the type token.
                            java.lang.String replacement = getPaddingToColumn(argStartToken, argNameAlignCol);
                            if (replacement.length() > 0)
                                builder.replace(startIdx, stopIdx - startIdx, replacement);

                            if (fArg.getDefaultValue() instanceof ExprBase) {
                                // Finds the first "=" terminal in the parameter's parse tree,
                                // which sits between the name and the default value.
                                Token assignOp = fArg.getContext().accept(new OScriptBaseVisitor<Token>() {
                                    @Override
                                    protected boolean shouldVisitNextChild(RuleNode node, Token currentResult) {
                                        if (currentResult != null)
                                            return false;
                                        return true;
                                    }

                                    @Override
                                    public Token visitTerminal(TerminalNode node) {
                                        if (node.getSymbol().getText().equals("="))
                                            return node.getSymbol();
                                        return null;
                                    }
                                });
                                startIdx = fArg.getName().getContext().getStop().getStopIndex() + 1;
                                stopIdx = assignOp.getStartIndex();
                                replacement = getPaddingToColumn(fArg.getName().getContext().getStop(), argDefaultValueAlignCol);
                                if (replacement.length() > 0)
                                    builder.replace(startIdx, stopIdx - startIdx, replacement);
                            }
                        }
                    }
                }
            }

            /**
             * Expands the line's text before _start, turning each token that is exactly one tab
             * into spaces up to the next tab stop, and adds two. With tabWidth 4, the line "\tx =
             * {" with _start at '{' measures 8 and returns 10.
             */
            private int getListElementAlignCol() {
                Line l = new Line(_start.getLine());
                java.lang.StringBuilder lineBuilder = new java.lang.StringBuilder();
                for (int i = l.getStartToken().getTokenIndex(); i <= l.getStopToken().getTokenIndex(); i++) {
                    Token t = _tokens.get(i);
                    if (_start.getTokenIndex() == t.getTokenIndex())
                        break;
                    if (t.getText().equals("\t")) {
                        int currentLength = lineBuilder.length();
                        int nFill = _options.tabWidth - currentLength % _options.tabWidth;
                        for (int j = 0; j < nFill; j++) {
                            lineBuilder.append(" ");
                        }
                    } else
                        lineBuilder.append(t.getText());
                }
                return lineBuilder.length() + 2; // account for the '{'
            }

            /**
             * Returns only tabs, whatever useTabs says: enough of them to go from the end of
             * start, with tabs expanded, to col, rounded up. col 16 after 11 characters leaves 5
             * columns, so two tabs. Ending exactly at col gives none, but when the text already
             * runs 1 to 3 columns past col with tabWidth 4, one tab is still returned.
             */
            private java.lang.String getPaddingToColumn(Token start, int col) {
                Line l = new Line(start.getLine());
                java.lang.StringBuilder lineBuilder = new java.lang.StringBuilder();
                for (int i = l.getStartToken().getTokenIndex(); i <= start.getTokenIndex(); i++) {
                    Token t = _tokens.get(i);
                    if (t.getText().equals("\t")) {
                        int currentLength = lineBuilder.length();
                        int nFill = _options.tabWidth - currentLength % _options.tabWidth;
                        for (int j = 0; j < nFill; j++) {
                            lineBuilder.append(" ");
                        }
                    } else
                        lineBuilder.append(t.getText());
                }

                int padLength = col - lineBuilder.length();
                int padTabs = padLength / _options.tabWidth;
                if (padLength % _options.tabWidth != 0)
                    padTabs++;

                java.lang.StringBuilder padBuilder = new StringBuilder();
                for (int i = 0; i < padTabs; i++) {
                    padBuilder.append("\t");
                }
                return padBuilder.toString();
            }

            /**
             * The parameter with the longest Id type name decides; other types count as length 0.
             * The column is indentCol plus that length, moved to the next tab stop (a full
             * tabWidth if already on one), plus one more tabWidth. indentCol 4 and type "String"
             * give 10, then 12, then 16. With no parameters, indentCol is returned.
             */
            private int getArgNameAlignCol(int indentCol, java.util.List<Function.ArgDecl> args) {
                Function.ArgDecl longestType = args.stream()
                        .sorted(new Comparator<Function.ArgDecl>() {
                            @Override
                            public int compare(Function.ArgDecl arg0, Function.ArgDecl arg1) {
                                java.lang.String n0 = arg0.getType() instanceof Id ? arg0.getType().getName() : "";
                                java.lang.String n1 = arg1.getType() instanceof Id ? arg1.getType().getName() : "";
                                return n1.length() - n0.length();
                            }
                        })
                        .findFirst()
                        .orElse(null);
                int argAlignCol = indentCol;
                if (longestType != null) {
                    if (longestType.getType() != null)
                        argAlignCol += longestType.getType().getName().length();
                    int nFill = _options.tabWidth - argAlignCol % _options.tabWidth;
                    argAlignCol += nFill;
                    argAlignCol += _options.tabWidth;
                }
                return argAlignCol;
            }

            /**
             * Follows the same rule for names. argNameAlignCol 16 and longest name "value" give
             * 21, then 24, then 28. With no parameters, 0 is returned.
             */
            private int getDefaultValueAlignCol(int argNameAlignCol, java.util.List<Function.ArgDecl> args) {
                Function.ArgDecl longestName = args.stream()
                        .sorted(new Comparator<Function.ArgDecl>() {
                            @Override
                            public int compare(Function.ArgDecl arg0, Function.ArgDecl arg1) {
                                java.lang.String n0 = arg0.getName() instanceof Id ? arg0.getName().getName() : "";
                                java.lang.String n1 = arg1.getName() instanceof Id ? arg1.getName().getName() : "";
                                return n1.length() - n0.length();
                            }
                        })
                        .findFirst()
                        .orElse(null);
                if (longestName != null) {
                    int alignCol = argNameAlignCol + longestName.getName().getName().length();
                    int nFill = _options.tabWidth - alignCol % _options.tabWidth;
                    alignCol += nFill;
                    alignCol += _options.tabWidth;
                    return alignCol;
                }
                return 0;
            }

            /**
             * Reindents call arguments one tab stop past the text before the receiver. Calls whose
             * receiver token has a nonzero nestingDepth are left unchanged, and without an AST
             * nothing is done.
             */
            public void formatFunctionCall(ResultBuilder builder, boolean fullFormat) {
                if (_ast != null) {
                    FunctionCallContextFinder f = new FunctionCallContextFinder(_start);
                    _ast.accept(f);
                    Line l = new Line(_start.getLine());
                    Token receiver = f.getReceiver();
                    if (receiver instanceof OScriptToken && ((OScriptToken) receiver).nestingDepth != 0)
                        return;
                    int indentCol = getFunctionCallAlignCol(l, receiver);
                    java.lang.String indent = getIndentForColumn(indentCol);
                    java.util.List<ExprBase> fArgs = f.getArguments();
                    for (ExprBase fArg : fArgs) {
                        Token argStartToken = fArg.getContext().getStart();
                        int argStartIdx = argStartToken.getStartIndex();
                        Token p = previousNonWhitespaceToken(previousToken(fArg.getContext().getStart()));
                        int wsLength = argStartIdx - p.getStopIndex() - 1;
                        // Uses the same placement rule as formatFunctionDef, without the column
                        // alignment of names and defaults.
                        if (fullFormat) {
                            if (p instanceof OScriptToken && ((OScriptToken) p).isLineEnd()) {
                                builder.replace(p.getStopIndex() + 1, wsLength, indent);
                            } else {
                                builder.replace(p.getStopIndex() + 1, wsLength,
                                        new java.lang.StringBuilder(docLineDelimiter).append(indent).toString());
                            }
                        } else {
                            Line argLine = new Line(argStartToken.getLine());
                            if (nextNonWhitespaceToken(argLine.getStartToken()).getTokenIndex() == argStartToken.getTokenIndex()) {
                                builder.replace(p.getStopIndex() + 1, wsLength, indent);
                            }
                        }
                    }
                }
            }

            /**
             * Measures the line before the receiver with tabs expanded to tab stops, rounds down
             * to a tab stop and adds one tabWidth. With tabWidth 4, "\t\tx = " measures 12 and
             * gives 16, and a width of 13 also gives 16.
             */
            private int getFunctionCallAlignCol(Line l, Token receiver) {
                java.lang.StringBuilder lineBuilder = new java.lang.StringBuilder();
                for (int i = l.getStartToken().getTokenIndex(); i < receiver.getTokenIndex(); i++) {
                    Token t = _tokens.get(i);
                    if (t.getText().equals("\t")) {
                        int currentLength = lineBuilder.length();
                        int nFill = _options.tabWidth - currentLength % _options.tabWidth;
                        for (int j = 0; j < nFill; j++) {
                            lineBuilder.append(" ");
                        }
                    } else
                        lineBuilder.append(t.getText());
                }
                java.lang.String lineText = lineBuilder.toString();
                int col = (lineText.length() / _options.tabWidth) * _options.tabWidth + _options.tabWidth;
                return col;
            }
        }

        private class Formatter {
            public Formatter() {
            }

            /**
             * Acts only on lines longer than targetLineLength. Only the first kind that matches is
             * split, tried in the order function definition, function call, list, binary
             * operators.
             */
            public void adjustLineLength(ResultBuilder builder, Line l) {
                if (l == null) return;
                if (l.getEffectiveLength() > _options.targetLineLength) {
                    if (l.isFunctionDefinition()) {
                        splitFunctionDefinition(builder, l);
                    } else if (l.isFunctionCall()) {
                        splitFunctionCall(builder, l);
                    } else if (l.isList()) {
                        splitListDefinition(builder, l);
                    } else if (l.hasBinaryOperators()) {
                        splitLineAtOperators(builder, l);
                    }
                }
            }

            /**
             * Replaces the leading whitespace of a non-empty line with the indentation for
             * _indent, one tabWidth deeper for continuation lines. Lines of lists, function
             * headers and calls first get their inner continuation lines reindented through
             * ContinuationLineFormatter, which needs an AST. Preprocessor lines get a delete of
             * their leading whitespace recorded.
             */
            public void adjustIndentation(ResultBuilder builder, Line l, boolean cont) {
                // ignore empty lines:
                if (l.isEmpty())
                    return;
                Token start = l.getStartToken();
                // start..stop is the leading whitespace. When the line starts with code, both are
                // the same token and the replacement becomes a plain insertion.
                Token stop = nextNonWhitespaceToken(start);
                if (stop instanceof OScriptToken) {
                    if (((OScriptToken) stop).isPreProcessorStmt()) {
                        builder.delete(start.getStartIndex(), stop.getStartIndex() - start.getStartIndex());
                    } else if (l.isList()) {
                        if (_ast != null) {
                            LiteralContextFinder f = findListLiteralContext(l);
                            if (f != null) {
                                Token literalStart = f.getLiteralStartToken();
                                Token literalStop = f.getLiteralStopToken();
                                ContinuationLineFormatter clf = new ContinuationLineFormatter(literalStart, literalStop);
                                clf.formatList(builder, false);
                            }
                        }
                    } else if (l.isFunctionDefinition()) {
                        if (_ast != null) {
                            FunctionDefinitionContextFinder f = findFunctionDefinitionContext(l);
                            if (f != null) {
                                Token funcDefStart = f.getFunctionStartToken();
                                Token funcDefStop = f.getFunctionStopToken();
                                ContinuationLineFormatter clf = new ContinuationLineFormatter(funcDefStart, funcDefStop);
                                clf.formatFunctionDef(builder, false);
                            }
                        }
                    } else if (l.isFunctionCall()) {
                        if (_ast != null) {
                            FunctionCallContextFinder f = findFunctionCallContext(l);
                            if (f != null) {
                                Token callStart = f.getStartToken();
                                Token callStop = f.getStopToken();
                                ContinuationLineFormatter clf = new ContinuationLineFormatter(callStart, callStop);
                                clf.formatFunctionCall(builder, false);
                            }
                        }
                    }

                    /*
                     * add tab-width if this is a continuation line for proper alignment:
                     */
                    if (cont)
                        _indent += _options.tabWidth;
                    // _indent is raised only while getIndent runs and is restored right after, so
                    // the extra level applies to this line alone.
                    java.lang.String sIndent = getIndent();
                    if (cont)
                        _indent -= _options.tabWidth;

                    if (sIndent.length() >= 0)
                        builder.replace(start.getStartIndex(), stop.getStartIndex() - start.getStartIndex(), sIndent);
                }
            }

            /**
             * With an AST, the header is broken at every parameter. Without one, the line is split
             * at its first '(' whose next token is not ')'.
             */
            private void splitFunctionDefinition(ResultBuilder builder, Line l) {
                if (_ast != null) {
                    FunctionDefinitionContextFinder f = findFunctionDefinitionContext(l);
                    if (f != null) {
                        Token start = f.getFunctionStartToken();
                        Token stop = f.getFunctionStopToken();
                        ContinuationLineFormatter clf = new ContinuationLineFormatter(start, stop);
                        clf.formatFunctionDef(builder, true);
                    }
                } else {
                    // look for '(' not directly followed by ')':
                    Token argListStartToken = findToken(OScriptLexer.LPAREN, l.getStartToken(), l.getStopToken());
                    if (argListStartToken != null && nextToken(argListStartToken).getType() != OScriptLexer.RPAREN)
                        _formatter.splitArgumentList(builder, l, argListStartToken);
                }
            }

            /**
             *
             * Split line if it starts a list definition. Insert linebreaks according to:
             * <ul>
             *   <li>no more elements than 'targetLineLength'
             *   <li>no nesting more than 2 (customizable)
             * </ul>
             */
            private void splitListDefinition(ResultBuilder builder, Line l) {
                // Nothing happens without an AST.
                if (_ast != null) {
                    LiteralContextFinder f = findListLiteralContext(l);
                    if (f != null) {
                        Token start = f.getLiteralStartToken();
                        Token stop = f.getLiteralStopToken();
                        ContinuationLineFormatter fc = new ContinuationLineFormatter(start, stop);
                        fc.formatList(builder, true);
                    }
                }
            }

            /**
             * Split line after binary operators, breaking after all operators of the same type until the rest of the
             * line fits into the target line length.
             */
            private void splitLineAtOperators(ResultBuilder builder, Line l) {
                // Sorted by token type, highest first. List.sort is stable, so operators of the
                // same type stay in left-to-right order. Breaks follow this numeric type order,
                // not the order on the line.
                java.util.List<Token> ops = l.filter(OScriptToken.getBinaryOperatorTypes());
                ops.sort(new Comparator<Token>() {
                    @Override
                    public int compare(Token t0, Token t1) {
                        // sort by token type, descending
                        return t1.getType() - t0.getType();
                    }
                });
                // Broken lines get one level more than the current indentation.
                _indent += _options.tabWidth;
                java.lang.String indent = getIndent();
                _indent -= _options.tabWidth;
                // Breaking starts with the first type in the sorted list, so every operator of
                // that type gets a break.
                int currentlyBreakingAt = ops.get(0).getType();
                for (Token o : ops) {
                    // A MINUS operator counts only after an INTEGER, REAL or ID token, the same
                    // rule as in insertSpaceAtBinaryOperators.
                    if (o.getType() == OScriptLexer.MINUS) {
                        Token pnw = previousNonWhitespaceToken(previousToken(o));
                        if (pnw.getType() != OScriptLexer.INTEGER && pnw.getType() != OScriptLexer.REAL && pnw.getType() != OScriptLexer.ID)
                            continue;
                    }
                    // Counts the text after the operator to the end of the line in raw characters,
                    // a tab counting as one; this decides whether a further operator type is
                    // needed.
                    java.util.List<Token> restOfLine = _tokens.get(o.getTokenIndex() + 1,
                            l.getStopToken().getTokenIndex());
                    if (currentlyBreakingAt == o.getType()) {
                        // this is the same op type as where we are currently breaking the line,
                        // so append the line break.

                        builder.insert(o.getStopIndex() + 1, new java.lang.StringBuilder(_options.lineDelimiter).append(indent).toString());
                    } else {
                        // stop once the rest of the line fits, otherwise start breaking at this operator type:
                        if (length(restOfLine) <= _options.targetLineLength)
                            break;
                        // From here on, every later operator of this type gets a break too.
                        currentlyBreakingAt = o.getType();
                        builder.insert(o.getStopIndex() + 1, new java.lang.StringBuilder(_options.lineDelimiter).append(indent).toString());
                    }
                }
            }

            /**
             * Without an AST, the fallback splits at the first '(' not followed by ')'. _indent is
             * raised by one level around the call, so arguments land one level deeper than in the
             * function-definition fallback.
             */
            private void splitFunctionCall(ResultBuilder builder, Line l) {
                if (_ast != null) {
                    FunctionCallContextFinder f = findFunctionCallContext(l);
                    if (f != null) {
                        Token start = f.getStartToken();
                        Token stop = f.getStopToken();
                        ContinuationLineFormatter clf = new ContinuationLineFormatter(start, stop);
                        clf.formatFunctionCall(builder, true);
                    }
                } else {
                    // look for '(' not directly followed by ')':
                    Token argListStartToken = findToken(OScriptLexer.LPAREN, l.getStartToken(), l.getStopToken());
                    if (argListStartToken != null && nextToken(argListStartToken).getType() != OScriptLexer.RPAREN) {
                        _indent += _options.tabWidth;
                        _formatter.splitArgumentList(builder, l, argListStartToken);
                        _indent -= _options.tabWidth;
                    }
                }
            }

            /**
             * Returns the line of the declaration's last token when VarDeclFinder finds a
             * declaration starting on the line, otherwise the line's own number. Without an AST it
             * is always the line's own number.
             */
            private int getVarDeclEndLine(Line l) {
                Token start = l.getStartToken();
                int startLine = start.getLine();
                if (_ast != null) {
                    VarDeclFinder varDeclFinder = new VarDeclFinder(l);
                    _ast.accept(varDeclFinder);
                    if (varDeclFinder.isVarDecl()) {
                        return varDeclFinder.getEndLine();
                    }
                }
                return startLine;
            }

            /**
             * Insert a line after a variable declaration, if not already there.
             */
            public void insertLineAfterVarDecl(ResultBuilder builder, Line l) {
                int startLine = getVarDeclEndLine(l);

                // find the next non-empty line:
                int lastLine = _tokens.get(_tokens.size() - 1).getLine();
                int nextLineNo = startLine + 1;
                Line nextLine = null;
                while (nextLineNo <= lastLine) {
                    nextLine = new Line(nextLineNo);
                    if (!nextLine.isEmpty())
                        break;
                    nextLineNo++;
                }
                if (nextLine != null) {
                    if (nextLineNo <= lastLine) {
                        if (!nextLine.isVariableDeclaration()) {
                            if (nextLineNo - startLine < 2 && nextLine.isControlStmt()) {
                                // this is a block after a variable declaration, insert line before block start:
                                builder.insert(nextLine.getStartToken().getStartIndex(), _options.lineDelimiter);
                            } else if (nextLineNo - startLine < 2) {
                                builder.insert(nextLine.getStartToken().getStartIndex(), _options.lineDelimiter);
                                builder.insert(nextLine.getStartToken().getStartIndex(), _options.lineDelimiter);
                            } else if (nextLineNo - startLine < 3) {
                                // only one empty line:
                                builder.insert(nextLine.getStartToken().getStartIndex(), _options.lineDelimiter);
                            }
                        }
                    }
                }

            }

            /**
             * Insert an empty line before and after a control statement, unless the neighbouring line is empty. No
             * empty line is inserted before it if the previous line is a control statement as well.
             *
             * @param builder
             * @param l The line with the control statement.
             */
            public void insertLineAtCtrlStmt(ResultBuilder builder, Line l) {
                Token start = l.getStartToken();
                ControlStmtFinder f = null;
                Token controlStopToken = null;
                if (_ast != null && start != null) {
                    f = new ControlStmtFinder(l);
                    _ast.accept(f);
                    controlStopToken = f.getStopToken();
                }

                // Stays -1 without an AST or when no control statement starts on the line, which
                // selects the else branch that uses the line's own end.
                int stopLine = -1;
                if (controlStopToken != null)
                    stopLine = controlStopToken.getLine();

                if (start.getLine() <= stopLine) {

                    if (start.getLine() > 1) {
                        Line p = new Line(start.getLine() - 1);
                        if (!p.isEmpty()) {
                            if (!p.isControlStmt())
                                builder.insert(start.getStartIndex(), _options.lineDelimiter);
                        }
                    }

                    if (nextToken(controlStopToken) != null) {
                        Line n = new Line(controlStopToken.getLine() + 1);
                        // No empty line follows when the header ends in a LINE_CONT token.
                        if (!n.isEmpty() && controlStopToken.getType() != OScriptLexer.LINE_CONT) {
                            builder.insert(n.getStartToken().getStartIndex(), _options.lineDelimiter);
                        }
                    }
                } else {
                    if (start.getLine() > 1) {
                        Line p = new Line(start.getLine() - 1);
                        if (!p.isEmpty()) {
                            if (!p.isControlStmt())
                                builder.insert(start.getStartIndex(), _options.lineDelimiter);
                        }
                    }
                    // Without a header token, the line's own last token marks where the statement
                    // line ends.
                    Token stop = l.getStopToken();

                    if (nextToken(stop) != null) {
                        Line n = new Line(stop.getLine() + 1);
                        if (!n.isEmpty() && stop.getType() != OScriptLexer.LINE_CONT) {
                            builder.insert(n.getStartToken().getStartIndex(), _options.lineDelimiter);
                        }
                    }
                }
            }

            /**
             * For an opening token: nothing if the closing token follows directly; the whitespace
             * is deleted when only whitespace separates it from the closing token; nothing when a
             * line end follows; otherwise exactly one space follows it. For a closing token, one
             * space goes before it unless the code token before it is the opening token, or an
             * ASSOC_OPEN one nesting level deeper. So "(a)" becomes "( a )" and "(  )" becomes
             * "()".
             */
            public void insertSpaceAtBracesAndParentheses(ResultBuilder builder, Token t, int opening, int closing) {
                if (t.getType() == opening) {
                    Token n = nextToken(t);
                    if (n.getType() == closing) {
                        return; // don't match empty braces
                    }
                    n = nextNonWhitespaceToken(nextToken(t));
                    if (n instanceof OScriptToken && !((OScriptToken) n).isLineEnd()) {
                        int start = t.getStopIndex() + 1;
                        int stop = n.getStartIndex();

                        if (n.getType() == closing) {
                            builder.delete(start, stop - start);
                        } else if (stop > start && stop < input.length()) {
                            builder.replace(start, stop - start, " ");
                        } else if (start == stop) {
                            builder.insert(start, " ");
                        }
                    }

                } else if (t.getType() == closing) {
                    Token p = previousNonWhitespaceToken(previousToken(t));
                    if (p.getType() != opening) {
                        boolean doInsert = true;
                        // No space before the closing token when the preceding code is an ASSOC_OPEN
                        // token exactly one nesting level deeper.
                        if (p.getType() == OScriptLexer.ASSOC_OPEN && ((OScriptToken) t).nestingDepth + 1 == ((OScriptToken) p).nestingDepth) {
                            doInsert = false;
                        }
                        if (doInsert) {
                            int start = p.getStopIndex() + 1;
                            int stop = t.getStartIndex();
                            if (stop > start) {
                                builder.replace(start, stop - start, " ");
                            } else if (start == stop) {
                                builder.insert(start, " ");
                            }
                        }
                    }
                }
            }

            /**
             * isBuiltin returns the canonical spelling of a builtin name, or null. A token whose
             * text differs from that spelling is replaced by it.
             */
            public void fixBuiltinCapitalization(ResultBuilder builder, Token t) {
                if (!(t instanceof OScriptToken))
                    return;
                java.lang.String b = ((OScriptToken) t).isBuiltin(builtins);
                if (!t.getText().equals(b)) {
                    builder.replace(t.getStartIndex(), t.getText().length(), b);
                }
            }

            /**
             * Called only for boolean literals. Any spelling other than exactly TRUE or FALSE is
             * upper-cased, so "true" becomes "TRUE".
             */
            public void fixBoolLiteralCapitalization(ResultBuilder builder, Token t) {
                if (t.getText().equals("TRUE") || t.getText().equals("FALSE"))
                    ;
                else {
                    builder.replace(t.getStartIndex(), t.getText().length(), t.getText().toUpperCase());
                    return;
                }
            }

            /**
             * A keyword with any upper-case letter is lower-cased, so "If" becomes "if".
             */
            public void fixKeywordCapitalization(ResultBuilder builder, Token t) {
                if (!t.getText().equals(t.getText().toLowerCase())) {
                    builder.replace(t.getStartIndex(), t.getText().length(), t.getText().toLowerCase());
                }
            }

            /**
             * Place every argument on a separate line.
             */
            public void splitArgumentList(ResultBuilder builder, Line l, Token argListStartToken) {
                if (argListStartToken instanceof OScriptToken) {
                    // The first argument gets the current indentation from _indent. Later breaks
                    // use a column derived from the position of '('.
                    java.lang.String indent = getIndent();

                    // When whitespace follows '(', the break goes after it, before the first
                    // argument, so that whitespace stays at the end of the previous line.
                    if (nextToken(argListStartToken).getType() == OScriptLexer.WS)
                        builder.insert(nextNonWhitespaceToken(nextToken(argListStartToken)).getStartIndex(),
                                new java.lang.StringBuilder(_options.lineDelimiter).append(indent).toString());
                    else
                        builder.insert(nextToken(argListStartToken).getStartIndex(), new java.lang.StringBuilder(_options.lineDelimiter).append(indent).toString());

                    // The nesting depth of '(' is the base for the deeper indentation of later
                    // breaks.
                    int nesting = ((OScriptToken) argListStartToken).nestingDepth;
                    Token t = nextToken(argListStartToken);
                    // The scan covers every comma up to the end of the line, including commas
                    // after the closing ')'.
                    while (t.getTokenIndex() <= l.getStopToken().getTokenIndex()) {
                        if (t instanceof OScriptToken) {
                            if (t.getType() == OScriptLexer.COMMA) {

                                if (((OScriptToken) t).nestingDepth > _options.maxNestingForLineSplit) {
                                    t = nextToken(t);
                                    continue;
                                }
                                // Column = the character position of '(' in its line, a tab
                                // counting as one, plus (comma depth - '(' depth + 1) tab widths.
                                // '(' at position 10, both at depth 1 and tabWidth 4 give 14,
                                // which getIndentForColumn turns into four tabs with useTabs.
                                indent = getIndentForColumn(argListStartToken.getCharPositionInLine()
                                        + (((OScriptToken) t).nestingDepth - nesting + 1) * _options.tabWidth);
                                if (nextToken(t).getType() == OScriptLexer.WS) {
                                    builder.insert(nextNonWhitespaceToken(nextToken(t)).getStartIndex(),
                                            new java.lang.StringBuilder(_options.lineDelimiter).append(indent).toString());
                                } else {

                                    builder.insert(nextToken(t).getStartIndex(),
                                            new java.lang.StringBuilder(_options.lineDelimiter).append(indent).toString());
                                }
                            }
                        }
                        t = nextToken(t);
                    }
                    // A blank line follows the split line unless the next line is already empty.
                    insertEmptyLine(builder, l.getStopToken());
                }
            }

            /**
             * Puts one space on each side of binary and assignment operators, replacing any run of
             * whitespace. A MINUS operator is treated as binary only after an ID, INTEGER or
             * REAL token and is otherwise left untouched.
             */
            public void insertSpaceAtBinaryOperators(ResultBuilder builder, Token t) {
                if (!(t instanceof OScriptToken))
                    return;
                if (((OScriptToken) t).isBinaryOp() || ((OScriptToken) t).isAssignOp()) {

                    // Finds the nearest code token before the operator. The whitespace between
                    // them becomes exactly one space, and if there is none a space is inserted, so
                    // "a+b" becomes "a + b".
                    Token p = previousNonWhitespaceToken(previousToken(t));

                    if (t.getType() == OScriptLexer.MINUS) {
                        if (p.getType() == OScriptLexer.ID || p.getType() == OScriptLexer.INTEGER || p.getType() == OScriptLexer.REAL)
                            ;
                        else
                            return;
                    }

                    int start = p.getStopIndex() + 1;
                    int stop = t.getStartIndex();
                    if (stop > start) {
                        builder.replace(start, stop - start, " ");
                    } else if (stop == start) {
                        builder.insert(start, " ");
                    }

                    // The same is done between the operator and the next code token.
                    Token n = nextNonWhitespaceToken(nextToken(t));
                    start = t.getStopIndex() + 1;
                    stop = n.getStartIndex();
                    if (stop > start) {
                        builder.replace(start, stop - start, " ");
                    } else if (stop == start) {
                        builder.insert(start, " ");
                    }
                }
            }

            /**
             * Remove any trailing whitespace at the end of a line.
             */
            public void removeTrailingWhiteSpace(ResultBuilder builder, Line l) {
                // A line's stop token is its line end, so last is the token before it. When that
                // token is whitespace, the text from the end of the nearest code token through
                // last is deleted. On a line holding only whitespace, the search reaches the
                // previous line's end, so the whole run is deleted.
                Token last = previousToken(l.getStopToken());
                if (last != null) {
                    Token lineEnd = previousNonWhitespaceToken(last);
                    if (lineEnd != null && last.getTokenIndex() != lineEnd.getTokenIndex()) {
                        builder.delete(lineEnd.getStopIndex() + 1, last.getStopIndex() - lineEnd.getStopIndex());
                    }
                }
            }

            public void replaceLineEnding(ResultBuilder builder, Line l) {
                Token lineEnd = l.getStopToken(); // this should be the \r or \n token:
                // A line ending in a block comment is left alone, as is the line holding EOF.
                if (lineEnd.getType() == OScriptLexer.BLOCK_COMMENT)
                    return;
                if (l.getStartToken().getType() == Token.EOF)
                    return;
                if (lineEnd instanceof OScriptToken) {
                    // A last token that is neither a line end nor LINE_CONT gets a delimiter
                    // appended after it.
                    if (!((OScriptToken) lineEnd).isLineEnd() && ((OScriptToken) lineEnd).getType() != OScriptLexer.LINE_CONT) {
                        builder.insert(lineEnd.getStopIndex() + 1, _options.lineDelimiter);
                    } else {
                        if (lineEnd.getType() == OScriptLexer.LINE_CONT) {
                            // LINE_CONT tokens are rewritten as a backslash followed by the
                            // delimiter.
                            builder.replace(lineEnd.getStartIndex(), lineEnd.getText().length(),
                                    new java.lang.StringBuilder("\\").append(_options.lineDelimiter).toString());
                        } else if (lineEnd.getType() == OScriptLexer.LINE_CONT_COMMENT) {
                            // For LINE_CONT_COMMENT only the trailing one or two characters are replaced, so
                            // the rest of the token's text stays.
                            if (lineEnd.getText().endsWith("\r\n")) {
                                builder.replace(lineEnd.getStopIndex() - 1, 2, _options.lineDelimiter);
                            } else {
                                builder.replace(lineEnd.getStopIndex(), 1, _options.lineDelimiter);
                            }
                        } else if (!lineEnd.getText().equals(_options.lineDelimiter)) {
                            // Other line ends are replaced only when they differ from the
                            // configured delimiter, so "\r\n" becomes "\n" when the delimiter is
                            // "\n".
                            builder.replace(lineEnd.getStartIndex(), lineEnd.getText().length(), _options.lineDelimiter);
                        }
                    }
                }
            }

            /**
             * Insert a space after the ';' token unless this is the end of the line.
             */
            public void insertSpaceAtSemiColon(ResultBuilder builder, Token t) {
                if (t.getText().equals(";"))
                    insertSpaceAfter(builder, t);
            }

            /**
             * After the token: whitespace before a line end is deleted, whitespace before code
             * becomes one space, and with no whitespace a space is inserted unless a line end
             * follows. Before the token, any whitespace is deleted. So "a ,b" becomes "a, b", and
             * spaces after a ';' at the end of a line are removed.
             */
            private void insertSpaceAfter(ResultBuilder builder, Token t) {
                Token n = nextToken(t);
                if (n.getType() == OScriptLexer.WS) {
                    Token nnws = nextNonWhitespaceToken(n);
                    if (nnws instanceof OScriptToken && ((OScriptToken) nnws).isLineEnd()) {
                        builder.delete(n.getStartIndex(), nnws.getStartIndex() - n.getStartIndex());
                    } else {
                        int stop = nnws.getStartIndex() - 1;
                        // The replaced range runs from after the token up to the next code token,
                        // which is exactly the whitespace.
                        builder.replace(t.getStopIndex() + 1, stop - t.getStopIndex(), " ");
                    }
                } else if (n instanceof OScriptToken) {
                    if (!((OScriptToken) n).isLineEnd())
                        builder.insert(t.getStopIndex() + 1, " ");
                }

                // remove any space before this token:
                Token p = previousToken(t);
                // Deletes from the end of the previous non-whitespace token. That token is a line
                // end when this token starts its line, so the indentation is removed as well.
                if (p.getType() == OScriptLexer.WS) {
                    int start = previousNonWhitespaceToken(p).getStopIndex() + 1;
                    builder.delete(start, t.getStartIndex() - start);
                }
            }

            public void insertSpaceAtComma(ResultBuilder builder, Token t) {
                if (t.getType() != OScriptLexer.COMMA)
                    return;
                insertSpaceAfter(builder, t);
            }

            /**
             * A unary operator other than DOT gets a space before it unless it starts the line,
             * and existing whitespace before it collapses to one space. No space is added after a
             * binary operator, '(', ')', ',', ';' or the other listed token types.
             */
            public void insertSpaceAtUnaryOperator(ResultBuilder builder, Token t) {
                if (!(t instanceof OScriptToken))
                    return;
                if (((OScriptToken) t).isUnaryOp()) {
                    if (t.getType() != OScriptLexer.DOT) {
                        Token p = previousToken(t);
                        Line l = new Line(t.getLine());
                        // A unary operator that is the line's first code token is left to
                        // adjustIndentation.
                        if (l.getFirstNonWhitespaceToken() != null
                                && l.getFirstNonWhitespaceToken().getTokenIndex() != t.getTokenIndex()) {
                            // Existing whitespace before the operator collapses to one space.
                            if (p.getType() == OScriptLexer.WS) {
                                Token p2 = previousNonWhitespaceToken(p);
                                int length = p.getStopIndex() - p2.getStopIndex();
                                builder.replace(p2.getStopIndex() + 1, length, " ");
                            } else if ((p instanceof OScriptToken) && !((OScriptToken) p).isBinaryOp() && p.getType() != OScriptLexer.LPAREN
                                    && p.getType() != OScriptLexer.ASSOC_OPEN && p.getType() != OScriptLexer.LBRACE
                                    && p.getType() != OScriptLexer.LBRACKET && p.getType() != OScriptLexer.RPAREN
                                    && p.getType() != OScriptLexer.RBRACE && p.getType() != OScriptLexer.RBRACKET && p.getType() != OScriptLexer.COMMA
                                    && (p.getType() != OScriptLexer.EOL || !p.getText().equals(";"))) {

                                builder.insert(t.getStartIndex(), " ");
                            }
                        }
                    }
                }
            }
        }

        /**
         * Must be built after _tokens is filled, because the token count is captured here; it also
         * resets _indent.
         */
        public TokenTraverser() {
            _tokenSize = _tokens.size();
            _indent = 0;
            _formatter = new Formatter();
        }

        public void traverse(ResultBuilder builder, FormatPass pass) {
            // Options are rebuilt from the preferences on every traverse.
            getOptions();

            // determine start and end token:
            int startToken = 0;
            int stopToken = _tokenSize;
            // Region case: start from the indentation of the line above, and limit the loop to the
            // tokens covering the region's first and last characters. A boundary with no covering
            // token keeps the whole-stream bound.
            if (offset != 0 && length > 0 && length < input.length()) {
                _indent = getPreviousLineIndent();
                Token t1 = findTokenAtOffset(offset);
                if (t1 != null)
                    startToken = t1.getTokenIndex();
                Token t2 = findTokenAtOffset(offset + length - 1);
                if (t2 != null)
                    stopToken = t2.getTokenIndex();
            } else if (offset == 0) {
                // Formatting from the start of the document begins at column 0 and covers the
                // whole stream.
                _indent = 0;
            } else {
                // offset is not zero but the whole file still gets formatted, so get the indentation level of the
                // first line of the file:
                _indent = getCurrentIndent(_tokens.get(0));
            }

            // _preProcIndent starts equal to _indent, so a preprocessor else with no earlier ifdef
            // returns to the starting indentation.
            _preProcIndent = _indent;

            // format requested range of input token stream:
            Line currentLine = null;
            boolean isNewLine = true;
            boolean isContinuationLine = false;
            if (_tokens.get(startToken).getLine() > 1) {
                Line p = new Line(_tokens.get(startToken).getLine() - 1);
                isContinuationLine = p.isContinuationLine();
                currentLine = p;
            }
            boolean doFormat = true;

            // Both bounds are inclusive, and the upper one is capped at the last token.
            for (int iToken = startToken; iToken <= Math.min(_tokenSize - 1, stopToken); iToken++) {
                try {
                    Token t = _tokens.get(iToken);
                    // Only tokens on channel 2 are checked for on/off tags, and a recognised tag
                    // token is itself skipped.
                    if (t.getChannel() == 2) {
                        if (_options.useOnOffTags) {
                            java.lang.String onOffTag = extractOnOffTag(t);
                            if (onOffTag != null) {
                                if (onOffTag.equalsIgnoreCase(_options.onTag)) {
                                    doFormat = true;
                                    continue;
                                } else if (onOffTag.equalsIgnoreCase(_options.offTag)) {
                                    doFormat = false;
                                    continue;
                                }
                            }
                        }
                    }

                    // While formatting is off, tokens are skipped entirely. No line starts, no
                    // edits are recorded, and block openings and closings in that stretch do not
                    // change _indent.
                    if (doFormat) {
                        if (t instanceof OScriptToken) {
                            // The first token of a new line first finishes the previous line. In
                            // the LINES pass, the blank-line rules and the length check run on the
                            // complete previous line, since currentLine still refers to it.
                            if (isNewLine) {
                                if (currentLine != null) {
                                    if (pass == FormatPass.LINES) {
                                        if (_options.insertLineAfterVarDecl && _ast != null) {
                                            if (currentLine.isVariableDeclaration()) {
                                                _formatter.insertLineAfterVarDecl(builder, currentLine);
                                            }
                                        }
                                        if (_options.insertLineAtControlStmts) {
                                            if (currentLine.isControlStmt()) {
                                                _formatter.insertLineAtCtrlStmt(builder, currentLine);
                                            }
                                        }
                                        _formatter.adjustLineLength(builder, currentLine);
                                    }
                                }

                                // A line is a continuation line when the line before it does not
                                // end its statement.
                                if (currentLine != null)
                                    isContinuationLine = currentLine.isContinuationLine();
                                else {
                                    isContinuationLine = false;
                                }
                                currentLine = new Line(t.getLine());
                                if (log.willTrace())
                                    log.trace(String.format("Formatting line: %5d %s", t.getLine(), currentLine));
                                // A closing line drops one level before it is indented, unless it
                                // also opens a block and is not an else. A line that is an else
                                // drops a level here and, if it also opens a block, regains it
                                // below.
                                if (currentLine.isClosingBlock()) {
                                    if (currentLine.isElse())
                                        _indent -= _options.tabWidth;
                                    else if (!currentLine.isOpeningBlock())
                                        _indent -= _options.tabWidth;
                                }

                                // BASIC reindents every line; the other passes only reindent
                                // continuation lines.
                                if (pass == FormatPass.BASIC) {
                                    _formatter.adjustIndentation(builder, currentLine, isContinuationLine);
                                } else if (pass == FormatPass.LINES && isContinuationLine) {
                                    _formatter.adjustIndentation(builder, currentLine, isContinuationLine);
                                } else if (pass == FormatPass.ALIGN) {
                                    if (isContinuationLine) {
                                        _formatter.adjustIndentation(builder, currentLine, isContinuationLine);
                                    }
                                } else if (pass == FormatPass.ALIGN_DEFAULTS) {
                                    if (isContinuationLine) {
                                        _formatter.adjustIndentation(builder, currentLine, isContinuationLine);
                                    }
                                }

                                // Indentation grows after an opening line, unless that line also
                                // closes a block and is not an else.
                                if (currentLine.isOpeningBlock()) {
                                    if (currentLine.isElse()) {
                                        _indent += _options.tabWidth;
                                    } else if (!currentLine.isClosingBlock())
                                        _indent += _options.tabWidth;
                                }

                                // At ifdef or ifndef the current indentation is saved, and at a
                                // preprocessor else it is restored, so both branches start alike;
                                // endif changes nothing.
                                if (currentLine.isPreProcIfdefOrIfndef()) {
                                    _preProcIndent = _indent;
                                } else if (currentLine.isPreProcElse()) {
                                    _indent = _preProcIndent;
                                } else if (currentLine.isPreProcEndif()) {
                                    ;
                                }
                                isNewLine = false;
                            }
                            // A line end finishes the line's BASIC edits and marks the next token
                            // as starting a new line.
                            if (((OScriptToken) t).isLineEnd()) {
                                if (_options.replaceLineDelimiters && pass == FormatPass.BASIC)
                                    _formatter.replaceLineEnding(builder, currentLine);
                                if (_options.removeTrailingWhitespace && pass == FormatPass.BASIC) {
                                    _formatter.removeTrailingWhiteSpace(builder, currentLine);
                                }
                                isNewLine = true;
                            } else if (t.getType() == OScriptLexer.COMMA) {
                                if (_options.insertSpaceAfterComma && pass == FormatPass.BASIC)
                                    _formatter.insertSpaceAtComma(builder, t);
                            } else if (t.getType() == OScriptLexer.EOL && t.getText().equals(";")) {
                                if (pass == FormatPass.BASIC)
                                    _formatter.insertSpaceAtSemiColon(builder, t);
                            } else if (t.getType() == OScriptLexer.LBRACE || t.getType() == OScriptLexer.RBRACE
                                    || t.getType() == OScriptLexer.ASSOC_OPEN) {
                                if (_options.insertSpaceAtBraces && pass == FormatPass.BASIC) {
                                    if (t.getType() == OScriptLexer.ASSOC_OPEN)
                                        _formatter.insertSpaceAtBracesAndParentheses(builder, t, OScriptLexer.ASSOC_OPEN, OScriptLexer.RBRACE);
                                    else
                                        _formatter.insertSpaceAtBracesAndParentheses(builder, t, OScriptLexer.LBRACE, OScriptLexer.RBRACE);
                                }
                            } else if (t.getType() == OScriptLexer.LPAREN || t.getType() == OScriptLexer.RPAREN) {
                                if (_options.insertSpaceAtParentheses && pass == FormatPass.BASIC)
                                    _formatter.insertSpaceAtBracesAndParentheses(builder, t, OScriptLexer.LPAREN, OScriptLexer.RPAREN);
                            } else if (((OScriptToken) t).isBinaryOp() || ((OScriptToken) t).isAssignOp()) {
                                if (_options.insertSpaceAtBinaryOps && pass == FormatPass.BASIC) {
                                    _formatter.insertSpaceAtBinaryOperators(builder, t);
                                }
                            } else if (((OScriptToken) t).isUnaryOp()) {
                                if (_options.insertSpaceBeforeUnaryOps && pass == FormatPass.BASIC) {
                                    _formatter.insertSpaceAtUnaryOperator(builder, t);
                                }
                            } else if (((OScriptToken) t).isBuiltin(builtins) != null) {
                                if (_options.fixBuiltinCapitalization && pass == FormatPass.BASIC) {
                                    _formatter.fixBuiltinCapitalization(builder, t);
                                }
                            } else if (((OScriptToken) t).isKeyword()) {
                                if (_options.fixKeywordCapitalization && pass == FormatPass.BASIC) {
                                    _formatter.fixKeywordCapitalization(builder, t);
                                }
                            } else if (((OScriptToken) t).isBooleanLiteral()) {
                                if (_options.fixBoolLiteralCapitalization && pass == FormatPass.BASIC) {
                                    _formatter.fixBoolLiteralCapitalization(builder, t);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }

        private java.lang.String extractOnOffTag(Token t) {
            java.lang.String tokenText = t.getText().trim();
            if (t.getType() == OScriptLexer.BLOCK_COMMENT) {
                if (tokenText.startsWith("/**")) {
                    tokenText = tokenText.substring(3, tokenText.length() - 2).trim();
                } else if (tokenText.startsWith("/*")) {
                    tokenText = tokenText.substring(2, tokenText.length() - 2).trim();
                }
                if (tokenText.startsWith("*")) {
                    tokenText = tokenText.substring(1).trim();
                }
            } else if (t.getType() == OScriptLexer.LINE_CONT_COMMENT) {
                if (tokenText.startsWith("\\")) {
                    tokenText = tokenText.substring(1).trim();
                }
                if (tokenText.startsWith("/**")) {
                    tokenText = tokenText.substring(3, tokenText.length() - 2).trim();
                    if (tokenText.startsWith("*")) {
                        tokenText = tokenText.substring(1).trim();
                    }
                } else if (tokenText.startsWith("/*")) {
                    tokenText = tokenText.substring(2, tokenText.length() - 2).trim();
                    if (tokenText.startsWith("*")) {
                        tokenText = tokenText.substring(1).trim();
                    }
                } else if (tokenText.startsWith("//")) {
                    tokenText = tokenText.substring(2).trim();
                }
            } else if (t.getType() == OScriptLexer.LINE_COMMENT) {
                if (tokenText.startsWith("//")) {
                    tokenText = tokenText.substring(2).trim();
                }
            } else {
                return null;
            }

            if (tokenText.equalsIgnoreCase(_options.onTag) || tokenText.equalsIgnoreCase(_options.offTag))
                return tokenText;
            else
                return null;
        }

        // get a token of the given type between the two given tokens:
        private Token findToken(int type, Token start, Token stop) {
            Token t = start;
            // Walks forward through stop inclusive and returns the first token of the type, or
            // null.
            while (t.getTokenIndex() <= stop.getTokenIndex()) {
                if (t.getType() == type)
                    return t;
                t = nextToken(t);
            }
            return null;
        }

        /**
         * Tries each token of the line in order and returns the first finder that places it in a
         * function header, or null. Every try walks the whole AST.
         */
        private FunctionDefinitionContextFinder findFunctionDefinitionContext(Line l) {
            if (_ast != null) {
                FunctionDefinitionContextFinder f = null;
                for (int i = l.getStartToken().getTokenIndex(); i <= l.getStopToken().getTokenIndex(); i++) {
                    f = new FunctionDefinitionContextFinder(_tokens.get(i));
                    _ast.accept(f);
                    if (f.isFunctionDefinition())
                        return f;
                }
                return null;
            }
            return null;
        }

        /**
         * Runs the same per-token search for a function call containing a token of the line.
         */
        private FunctionCallContextFinder findFunctionCallContext(Line l) {
            if (_ast != null) {
                FunctionCallContextFinder f = null;
                for (int i = l.getStartToken().getTokenIndex(); i <= l.getStopToken().getTokenIndex(); i++) {
                    f = new FunctionCallContextFinder(_tokens.get(i));
                    _ast.accept(f);
                    if (f.isFunctionCall())
                        return f;
                }
                return null;
            }
            return null;
        }

        /**
         * Runs the same per-token search for a list literal containing a token of the line; its
         * bounds drive formatList.
         */
        private LiteralContextFinder findListLiteralContext(Line l) {
            if (_ast != null) {
                LiteralContextFinder f = null;
                for (int i = l.getStartToken().getTokenIndex(); i <= l.getStopToken().getTokenIndex(); i++) {
                    f = new LiteralContextFinder(_tokens.get(i));
                    _ast.accept(f);
                    if (f.isListLiteral())
                        return f;
                }
                return null;
            }
            return null;
        }

        /**
         * Returns the raw character count, with a tab counting as one.
         */
        private int length(java.util.List<Token> t) {
            int l = 0;
            for (Token i : t)
                l += i.getText().length();
            return l;
        }

        /**
         * Rounds down with tabs, so _indent 10 with tabWidth 4 gives two tabs. Without tabs, it
         * gives one space per column.
         */
        private java.lang.String getIndent() {
            java.lang.StringBuilder sb = new java.lang.StringBuilder();
            if (_options.useTabs) {
                int nTabs = _indent / _options.tabWidth;
                for (int i = 0; i < nTabs; i++) {
                    sb.append("\t");
                }
            } else {
                for (int i = 0; i < _indent; i++) {
                    sb.append(" ");
                }
            }
            return sb.toString();
        }

        /**
         * Rounds up with tabs, so column 10 with tabWidth 4 gives three tabs. Without tabs, it
         * gives col spaces.
         */
        public java.lang.String getIndentForColumn(int col) {
            java.lang.StringBuilder sb = new java.lang.StringBuilder();
            if (_options.useTabs) {
                int nTabs = col / _options.tabWidth;
                if (col % _options.tabWidth != 0)
                    nTabs++;
                for (int t = 0; t < nTabs; t++) {
                    sb.append("\t");
                }
            } else {
                for (int c = 0; c < col; c++) {
                    sb.append(" ");
                }
            }
            return sb.toString();
        }

        /**
         * Scans all tokens linearly for one whose character range contains i, and returns null
         * when none does.
         */
        private Token findTokenAtOffset(int i) {
            Token tokenAtOffset = _tokens.getTokens().stream()
                    .filter(t -> t.getStartIndex() <= i && t.getStopIndex() >= i).findAny().orElse(null);
            return tokenAtOffset;
        }

        /**
         * The starting indent of a region is the indent of the nearest earlier line that is
         * neither empty nor holds a BLOCK_COMMENT token. One tabWidth is added when that line opens a
         * block, and 0 is used when there is no such line.
         */
        private int getPreviousLineIndent() {
            int lineIndent = 0;
            Token tokenAtOffset = findTokenAtOffset(offset);
            if (tokenAtOffset != null) {
                int lineNo = tokenAtOffset.getLine();
                if (lineNo > 0) {
                    // The search starts from the line holding the region's first character.
                    Line prevLine = findPreviousNonEmptyNonCommentLine(lineNo);

                    if (prevLine != null) {
                        lineIndent = getCurrentIndent(prevLine.getStartToken());
                        if (prevLine.isOpeningBlock()) {
                            lineIndent += _options.tabWidth;
                        }
                    }
                }
            }
            return lineIndent;
        }

        private Line findPreviousNonEmptyNonCommentLine(int lineNo) {
            if (lineNo > 1) {
                int iLine = lineNo;
                for (iLine = lineNo - 1; iLine >= 0; iLine--) {
                    Line prevLine = new Line(iLine);
                    if (prevLine.isMultiLineComment() || prevLine.isEmpty()) {
                    }
                    else {
                        break;
                    }
                }
                if (iLine > 0)
                    return new Line(iLine);
                else return null;
            } else
                return null;
        }

        /**
         * Width of the leading whitespace on the token's line, after skipping leading EOL
         * tokens. Only whitespace tokens whose text is exactly one tab or one space count, and a
         * tab adds a full tabWidth whatever its column; e.g. tab, space, space gives 6 with
         * tabWidth 4.
         */
        private int getCurrentIndent(Token token) {
            int t = token.getTokenIndex();
            // Leading EOL tokens are skipped, so the measurement starts at the next line's first
            // token.
            while (_tokens.get(t).getType() == OScriptLexer.EOL) {
                t++;
            }
            Token start = _tokens.get(t);
            Token code = start;
            // When the line does not start with whitespace, start and code are the same token and
            // the indent is 0.
            if (start.getType() == OScriptLexer.WS)
                code = nextNonWhitespaceToken(start);
            int indent = 0;
            if (code != null) {
                if (start.getStartIndex() != code.getStartIndex()) {
                    Token ws = start;
                    while (ws.getType() == OScriptLexer.WS) {
                        if (ws.getText().equals("\t"))
                            indent += _options.tabWidth;
                        if (ws.getText().equals(" "))
                            indent++;
                        ws = nextToken(ws);
                    }
                }
            }
            return indent;
        }

        /**
         * Returns null at the end of the stream, as previousToken does before the first token.
         */
        private Token nextToken(Token t) {
            int iToken = t.getTokenIndex();
            if (isValidIndex(iToken + 1))
                return _tokens.get(iToken + 1);
            else
                return null;
        }

        private Token previousToken(Token t) {
            int iToken = t.getTokenIndex();
            if (isValidIndex(iToken - 1))
                return _tokens.get(iToken - 1);
            else
                return null;
        }

        // whitespace tokens are of type WS:
        private Token nextNonWhitespaceToken(Token t) {
            int iToken = t.getTokenIndex();
            while (isValidIndex(iToken)) {
                if (_tokens.get(iToken).getType() == OScriptLexer.WS)
                    iToken++;
                else
                    break;
            }
            if (isValidIndex(iToken))
                return _tokens.get(iToken);
            else
                return null;
        }

        /**
         * Backward counterpart of nextNonWhitespaceToken; returns null when only whitespace lies
         * before.
         */
        private Token previousNonWhitespaceToken(Token t) {
            int iToken = t.getTokenIndex();

            while (isValidIndex(iToken)) {
                if (_tokens.get(iToken).getType() == OScriptLexer.WS)
                    iToken--;
                else
                    break;
            }
            if (isValidIndex(iToken))
                return _tokens.get(iToken);
            else
                return null;
        }

        /**
         * Inserts one delimiter at the start of the line after t, unless that line is empty.
         */
        private void insertEmptyLine(ResultBuilder builder, Token t) {
            Token n = nextToken(t);
            Line ln = new Line(n.getLine());
            if (!ln.isEmpty()) {
                builder.insert(n.getStartIndex(), _options.lineDelimiter);
            }
        }

        private boolean isValidIndex(int i) {
            if (i >= 0 && i < _tokenSize)
                return true;
            else
                return false;
        }
    }

    // class to deal with code lines. Each line is an ordered list of tokens:
    private class Line {
        /**
         * May differ from the requested number when no token starts on that line.
         */
        private int _lineNo;
        private Token _startToken;
        private Token _stopToken;

        /**
         * Runs a binary search on token index, relying on token line numbers never decreasing
         * along the stream. If no token starts on the requested line, such as a line inside a
         * multi-line block comment, the search ends with a window of one and the Line takes the
         * line of the token it stopped at.
         */
        public Line(int lineNo) {
            _lineNo = lineNo;
            // run binary search for the line number to get matching token index:
            int nTokens = _tokens.size();
            int lowIndex = 0;
            int highIndex = nTokens;
            int length = highIndex - lowIndex;
            int curIndex = lowIndex + length / 2;
            int curLine = _tokens.get(curIndex).getLine();
            while (curLine != _lineNo) {
                if (length <= 1)
                    break;
                if (curLine < _lineNo)
                    lowIndex += length / 2;
                else if (curLine > _lineNo)
                    highIndex -= length / 2;
                length = highIndex - lowIndex;
                curIndex = lowIndex + length / 2;
                curLine = _tokens.get(curIndex).getLine();
            }
            if (curLine != _lineNo)
                _lineNo = curLine;
            // find start token:
            for (int iToken = curIndex - 1; iToken >= 0; iToken--) {
                if (_tokens.get(iToken).getLine() == _lineNo)
                    continue;
                else {
                    _startToken = _tokens.get(iToken + 1);
                    break;
                }
            }
            if (_startToken == null) {
                // if we can't find start token with lesser index and line number then lineNo
                // is probably first line on first page:
                _startToken = _tokens.get(0);
            }
            // find end token / logical line:
            for (int iToken = curIndex + 1; iToken < nTokens; iToken++) {
                if (_tokens.get(iToken).getLine() == _lineNo)
                    continue;
                else {
                    _stopToken = _tokens.get(iToken - 1);
                    break;
                }
            }
            // On the last line, the stream's final token closes the line.
            if (_stopToken == null) {
                // maybe end of document is the end of line:
                _stopToken = _tokens.get(nTokens - 1);
            }
        }

        @Override
        public java.lang.String toString() {
            return getText();

        }

        public Token getStartToken() {
            return _startToken;
        }

        public Token getStopToken() {
            return _stopToken;
        }

        public java.util.List<Token> getLineTokens() {
            // Returns the tokens from start through stop inclusive, taken from the stream by
            // index.
            assert (_startToken != null);
            assert (_stopToken != null);
            return _tokens.get(_startToken.getTokenIndex(), _stopToken.getTokenIndex());
        }

        /**
         * A tab counts up to the next tab stop and other tokens by their length, line-end
         * characters included. With tabWidth 4, a tab after five characters adds three. A
         * whitespace token holding two tabs counts as two characters.
         */
        public int getEffectiveLength() {
            java.lang.StringBuilder lineBuilder = new java.lang.StringBuilder();
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                Token t = _tokens.get(i);
                if (t.getText().equals("\t")) {
                    int currentLength = lineBuilder.length();
                    int nFill = _options.tabWidth - currentLength % _options.tabWidth;
                    for (int j = 0; j < nFill; j++) {
                        lineBuilder.append(" ");
                    }
                } else
                    lineBuilder.append(t.getText());
            }
            return lineBuilder.length();
        }

        public Token getFirstNonWhitespaceToken() {
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                Token t = _tokens.get(i);
                if (t.getType() != OScriptLexer.WS)
                    return t;
            }
            return null;
        }

        public java.lang.String getText() {
            java.lang.StringBuilder sb = new java.lang.StringBuilder();
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                sb.append(_tokens.get(i).getText());
            }
            return sb.toString();
        }

        /**
         * Only whitespace, NL_CONT or EOL tokens or EOF make a line empty. Such lines are skipped
         * by indentation and count as blank when empty lines are inserted.
         */
        public boolean isEmpty() {
            for (Token t : getLineTokens()) {
                if (t.getType() == OScriptLexer.WS || t.getType() == OScriptLexer.EOL
                        || t.getType() == OScriptLexer.NL_CONT || t.getType() == Token.EOF)
                    ;
                else
                    return false;
            }
            return true;
        }

        /**
         * True if any token on the line, even one after code, is a BLOCK_COMMENT.
         */
        public boolean isMultiLineComment() {
            for (int iToken = _startToken.getTokenIndex(); iToken <= _stopToken.getTokenIndex(); iToken++) {
                if (_tokens.get(iToken).getType() == OScriptLexer.BLOCK_COMMENT)
                    return true;
            }
            return false;
        }

        private boolean containsCComment() {
            Token c = getLineTokens().stream().filter(t -> t.getType() == OScriptLexer.BLOCK_COMMENT).findAny().orElse(null);
            if (c != null)
                return true;
            return false;
        }

        /**
         * True when the line does not end its statement. That is the case when it ends in a
         * LINE_CONT, LINE_CONT_COMMENT or NL_CONT token, or when its last code token is a comma, binary or assignment
         * operator. It is also the case when its first code token has a smaller nestingDepth than
         * its last.
         */
        public boolean isContinuationLine() {
            if (_stopToken.getType() == OScriptLexer.NL_CONT)
                return true;
            if (_stopToken.getType() == OScriptLexer.LINE_CONT)
                return true;
            if (_stopToken.getType() == OScriptLexer.LINE_CONT_COMMENT)
                return true;
            // A line holding a BLOCK_COMMENT token takes the status of the line above, recursively up to
            // line 1.
            if (containsCComment()) {
                if (_lineNo > 1) {
                    Line tmp = new Line(_lineNo - 1);
                    return tmp.isContinuationLine();
                }
                return false;
            }
            Token start = null;
            // find the first and last non-whitespace tokens of the line:
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                Token t = _tokens.get(i);
                if (t instanceof OScriptToken)
                    if (((OScriptToken) t).isLineEnd() || t.getType() == OScriptLexer.WS)
                        continue;
                    else {
                        start = t;
                        break;
                    }
            }
            Token stop = null;
            for (int i = _stopToken.getTokenIndex(); i >= _startToken.getTokenIndex(); i--) {
                Token t = _tokens.get(i);
                if (t instanceof OScriptToken)
                    if (((OScriptToken) t).isLineEnd() || t.getType() == OScriptLexer.WS)
                        continue;
                    else {
                        stop = t;
                        break;
                    }
            }
            // A first token at nestingDepth 0 and a last code token at nestingDepth 1 make the
            // line a continuation.
            if (start instanceof OScriptToken && stop instanceof OScriptToken) {
                if (((OScriptToken) start).nestingDepth < ((OScriptToken) stop).nestingDepth)
                    return true;
                if (stop.getType() == OScriptLexer.COMMA)
                    return true;
                if (((OScriptToken) stop).isBinaryOp())
                    return true;
                if (((OScriptToken) stop).isAssignOp())
                    return true;
            }
            return false;
        }

        /**
         * True if any token anywhere on the line has one of the control statement types.
         */
        public boolean isControlStmt() {
            java.util.List<Token> ctrlStmts = filter(OScriptToken.getControlStmtTypes());
            if (ctrlStmts.size() > 0)
                return true;
            else
                return false;
        }

        /**
         * Needs a non-null _ast; traverse checks this before calling.
         */
        public boolean isVariableDeclaration() {
            VarDeclFinder visitor = new VarDeclFinder(this);
            _ast.accept(visitor);
            return visitor.isVarDecl();
        }

        /**
         * True only when the line has an ELSEIF or ELSE token and no other token flagged as opening
         * or closing a block.
         */
        public boolean isElse() {
            // The ELSEIF and ELSE tokens themselves are not counted, and any other flagged token
            // makes the result false.
            int close = 0;
            int open = 0;
            boolean isElse = false;
            for (Token t : getLineTokens()) {
                if (t instanceof OScriptToken) {
                    if (t.getType() != OScriptLexer.ELSEIF && t.getType() != OScriptLexer.ELSE) {
                        if (((OScriptToken) t).isClosingBlock) {
                            close++;
                        }
                        if (((OScriptToken) t).isOpeningBlock) {
                            open++;
                        }
                    } else {
                        isElse = true;
                    }
                }
            }
            if (close == 0 && open == 0)
                return isElse;
            else
                return false;
        }

        /**
         * True if any token on the line carries the closing flag.
         */
        public boolean isClosingBlock() {
            for (Token t : getLineTokens()) {
                if (t instanceof OScriptToken && ((OScriptToken) t).isClosingBlock) {
                    return true;
                }
            }
            return false;
        }

        /**
         * An OBJECT token opens a block only if the nearest earlier OBJECT or PACKAGE token is a
         * PACKAGE. With an AST, a SCRIPT token opens one only where BlockFinder accepts it. Any other flagged
         * token always opens.
         */
        public boolean isOpeningBlock() {
            // Only the first flagged token on the line decides the result.
            for (Token t : getLineTokens()) {
                if (t instanceof OScriptToken && ((OScriptToken) t).isOpeningBlock) {
                    if (t.getType() == OScriptLexer.OBJECT) {
                        // Scans back to the nearest OBJECT or PACKAGE token; finding neither gives
                        // false.
                        for (int i = t.getTokenIndex() - 1; i >= 0; i--) {
                            Token p = _tokens.get(i);
                            if (p.getType() == OScriptLexer.OBJECT)
                                return false;
                            else if (p.getType() == OScriptLexer.PACKAGE)
                                return true;
                        }
                        return false;
                    } else if (t.getType() == OScriptLexer.SCRIPT) {
                        if (_ast != null) {
                            BlockFinder f = new BlockFinder(t);
                            _ast.accept(f);
                            return f.isScriptBlock();
                        } else {
                            // Without an AST, a SCRIPT token opens a block only if no SCRIPT or
                            // FUNCTION token appears before it since the last ENDSCRIPT, and an
                            // ENDSCRIPT follows it before any other SCRIPT.
                            for (int i = t.getTokenIndex() - 1; i >= 0; i--) {
                                Token p = _tokens.get(i);
                                if (p.getType() == OScriptLexer.SCRIPT)
                                    return false;
                                if (p.getType() == OScriptLexer.FUNCTION)
                                    return false;
                                if (p.getType() == OScriptLexer.ENDSCRIPT)
                                    break;
                            }
                            for (int i = t.getTokenIndex() + 1; i < _tokens.getTokens().size(); i++) {
                                Token n = _tokens.get(i);
                                if (n.getType() == OScriptLexer.SCRIPT)
                                    return false;
                                if (n.getType() == OScriptLexer.ENDSCRIPT) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    } else
                        return true;
                }
            }
            return false;
        }

        public boolean isPreProcIfdefOrIfndef() {
            // Only the first non-whitespace token of the line is tested; the two preprocessor
            // checks below follow the same rule.
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                Token t = _tokens.get(i);
                if (t.getType() != OScriptLexer.WS) {
                    if (t.getType() == OScriptLexer.IFDEF || t.getType() == OScriptLexer.IFNDEF)
                        return true;
                    else
                        return false;
                }
            }
            return false;
        }

        public boolean isPreProcElse() {
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                Token t = _tokens.get(i);
                if (t.getType() != OScriptLexer.WS) {
                    if (t.getType() == OScriptLexer.PP_ELSE)
                        return true;
                    else
                        return false;
                }
            }
            return false;
        }

        public boolean isPreProcEndif() {
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                Token t = _tokens.get(i);
                if (t.getType() != OScriptLexer.WS) {
                    if (t.getType() == OScriptLexer.PP_ENDIF)
                        return true;
                    else
                        return false;
                }
            }
            return false;
        }

        /**
         * Tries every token of the line, and each try walks the whole AST; returns false without
         * an AST.
         */
        public boolean isFunctionDefinition() {
            if (_ast != null) {
                for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                    Token t = _tokens.get(i);
                    FunctionDefinitionContextFinder f = new FunctionDefinitionContextFinder(t);
                    _ast.accept(f);
                    if (f.isFunctionDefinition())
                        return true;
                }
                return false;
            }
            return false;
        }

        /**
         * Tries every token of the line, each with a full AST walk; returns false without an AST.
         */
        public boolean isFunctionCall() {
            if (_ast != null) {
                for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                    Token t = _tokens.get(i);
                    FunctionCallContextFinder f = new FunctionCallContextFinder(t);
                    _ast.accept(f);
                    if (f.isFunctionCall())
                        return true;
                }
                return false;
            }
            return false;
        }

        /**
         * Any list literal containing t counts, including one nested inside an assoc literal.
         */
        public boolean isListLiteral(Token t) {
            if (_ast != null) {
                LiteralContextFinder f = new LiteralContextFinder(t);
                _ast.accept(f);
                return f.isListLiteral();
            } else
                return false;
        }

        public boolean isAssocLiteral(Token t) {
            if (_ast != null) {
                LiteralContextFinder f = new LiteralContextFinder(t);
                _ast.accept(f);
                return f.isAssocLiteral();
            } else
                return false;
        }

        /**
         * A line is a list line when any of its tokens lies inside a list literal, even one opened
         * on an earlier line. Each token costs a full AST walk.
         */
        public boolean isList() {
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                Token t = _tokens.get(i);
                if (t instanceof OScriptToken) {
                    if (isListLiteral(t))
                        return true;
                }
            }
            return false;
        }

        /**
         * Checks isBinaryOp only, so assignment operators do not count.
         */
        public boolean hasBinaryOperators() {
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                Token t = _tokens.get(i);
                if (t instanceof OScriptToken) {
                    if (((OScriptToken) t).isBinaryOp())
                        return true;
                }
            }
            return false;
        }

        /**
         * Returns the tokens whose type is in types, in line order.
         */
        public java.util.List<Token> filter(java.util.List<Integer> types) {
            java.util.List<Token> filteredTokens = new ArrayList<>();
            for (int i = _startToken.getTokenIndex(); i <= _stopToken.getTokenIndex(); i++) {
                if (types.contains(_tokens.get(i).getType())) {
                    filteredTokens.add(_tokens.get(i));
                }
            }
            return filteredTokens;
        }

    }

    /**
     * Private, so instances come from create().
     */
    private OScriptFormatter() {
    }

    public static OScriptFormatter create() {
        return new OScriptFormatter();
    }

    /**
     * Must be called before reformat, which asserts the input is not null.
     */
    public OScriptFormatter setInput(java.lang.String input) {
        this.input = input;
        return this;
    }

    /**
     * The target document's delimiter; reformat asserts it is not null.
     */
    public OScriptFormatter setLineDelimiter(java.lang.String delimiter) {
        this.docLineDelimiter = delimiter;
        return this;
    }

    /**
     * A null map is allowed, and getOptions then keeps all defaults.
     */
    public OScriptFormatter setPreferences(java.util.Map<java.lang.String, java.lang.String> prefs) {
        this.preferences = prefs;
        return this;
    }

    /**
     * Offsets are into the full input; traverse decides when the region actually narrows the work.
     */
    public OScriptFormatter setFormatRegion(int offset, int length) {
        this.offset = offset;
        this.length = length;
        return this;
    }


    public TextEdit reformatComment(TypedPosition region, java.lang.String comment, java.lang.String lineDel) {
        MultiTextEdit result = new MultiTextEdit();
        if (region.getType().equals("__oscript_documentation_comment")
                || region.getType().equals("__oscript_multiline_comment")) {
            getOptions();
            ResultBuilder builder = new ResultBuilder();
            java.lang.String formattedComment;
            java.lang.String effectiveLineDel;
            if (lineDel != null)
                effectiveLineDel = lineDel;
            else
                effectiveLineDel = _options.lineDelimiter;
            formattedComment = CommentFormatter.create().setInput(comment)
                    .setOptions(_options.commentAlignLines, _options.commentInsertAsterisk, effectiveLineDel).format();
            // No edit is recorded when the text is unchanged or when CommentFormatter returned an
            // empty string; otherwise one replace covers the whole region.
            if (!formattedComment.equals(comment) && formattedComment.length() > 0) {
                builder.replace(region.getOffset(), region.getLength(), formattedComment);
            }
            /*
             * comment formatting separated from the rest of the formatting logic, so we use unconditional conversion of
             * ResultBuilder to TextEdits here:
             */
            builder.getEdits().forEach(edit -> {
                try {
                    result.addChild(edit);
                } catch (Exception e) {
                    System.out.println(edit.toString());
                }
            });
        } else
            log.debug("reformatComment() called on partition type '%s' - skip", region.getType());
        return result;
    }

    /**
     * Lexes the whole input, parses it and records the edits of one pass. Returns null if reading
     * the input fails with an IOException.
     */
    public TextEdit reformat(FormatPass pass) {
        try {
            Assert.isNotNull(input);
            Assert.isNotNull(docLineDelimiter);

            java.lang.String sInput = input;
            // The substring needs offset + length to lie within the input; sInput is used only for
            // the trace log.
            if (length > 0 && length != input.length()) {
                sInput = input.substring(offset, offset + length);
            }
            if (log.willTrace()) {
                log.trace(String.format("Formatting:\n\n%s\n", sInput));
            }

            // Lexing uses the full input rather than sInput, so tokens carry document offsets.
            CharStream inputStream = CharStreams.fromReader(new StringReader(input));
            OScriptLexer lexer = new OScriptLexer(inputStream);
            lexer.setTokenFactory(new OScriptTokenFactory());
            _tokens = new CommonTokenStream(lexer);
            // fill() reads all tokens at once, so tokens can be indexed throughout the traversal.
            _tokens.fill();

            try {
                // Text containing "package " anywhere, even in a comment or string, is parsed as a
                // file; otherwise it is parsed as a script body.
                if (!input.contains("package ")) {
                    getAST(OScriptAST.ParseMethod.SCRIPT_BODY);
                } else {
                    getAST(OScriptAST.ParseMethod.FILE);
                }
            } catch (InvalidParseException e) {
                // A parse failure is logged, and formatting continues with whatever _ast holds.
                log.error(e);
            }
            tokenTraverser = new TokenTraverser();

            ResultBuilder builder = new ResultBuilder();
            // Builtin names are fetched only on the first call.
            if (builtins.isEmpty())
                OScriptLanguage.getBuiltinClasses().forEach(builtin -> builtins.add(builtin.getName()));
            return format(builder, pass);
        } catch (IOException e) {
            OclipsePlugin.log(e);
            return null;
        }
    }

    /**
     * Runs the traversal and adds each recorded edit to one MultiTextEdit. An edit that addChild
     * rejects, for example one overlapping an earlier edit, is printed and left out.
     */
    private TextEdit format(ResultBuilder builder, FormatPass pass) {
        MultiTextEdit result = new MultiTextEdit();
        tokenTraverser.traverse(builder, pass);
        builder.getEdits().forEach(edit -> {
            try {
                result.addChild(edit);
            } catch (Exception e) {
                System.out.println(edit.toString());
            }
        });
        return result;
    }

    /**
     * Parses the filled token stream with SLL prediction and the default error strategy. It builds
     * the AST with a logger that discards all messages and sets parent links, which VarDeclFinder
     * needs.
     */
    private void getAST(OScriptAST.ParseMethod method) {
        OScriptParser parser = new OScriptParser(_tokens);
        parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
        parser.setErrorHandler(new DefaultErrorStrategy());
        ParserRuleContext tree = null;

        if (method == OScriptAST.ParseMethod.FILE) {
            tree = parser.file();
        } else if (method == OScriptAST.ParseMethod.SCRIPT_BODY) {
            tree = parser.scriptBody();
        } else if (method == OScriptAST.ParseMethod.FUNCTION) {
            tree = parser.functionDef();
        } else if (method == OScriptAST.ParseMethod.EXPRESSION) {
            tree = parser.expr();
        }

        if (tree != null) {
            ASTBuilder builder = new ASTBuilder(new ILogger() {
                @Override
                public void info(Location location, java.lang.String message) {
                }

                @Override
                public void warn(Location location, java.lang.String message) {
                }

                @Override
                public void error(Location location, java.lang.String message) {
                }
            });
            tree.accept(builder);
            _ast = builder.getTopNode();
            if (_ast != null) {
                _ast.accept(new ParentSetter());
            }
        } else {
            _ast = null;
        }
    }

    /**
     * Starts from the defaults on every call, and each recognised key overrides one field.
     * Boolean.valueOf yields false for anything but "true" in any letter case, and Integer.valueOf
     * throws NumberFormatException for a non-numeric value.
     */
    private void getOptions() {
        _options = new Options();

        if (preferences != null) {
            preferences.forEach((key, value) -> {
                if (log.willTrace()) {
                    log.trace(
                            String.format("OScript Formatter Preference %s = '%s'", key, value));
                }

                if (key.equals("com.weldero.cside.pref.format.useTabs")) {
                    _options.useTabs = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.tabWidth")) {
                    _options.tabWidth = Integer.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.insertSpaceAfterComma")) {
                    _options.insertSpaceAfterComma = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.insertSpaceAtParentheses")) {
                    _options.insertSpaceAtParentheses = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.insertSpaceAtBraces")) {
                    _options.insertSpaceAtBraces = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.insertSpaceAtBinaryOps")) {
                    _options.insertSpaceAtBinaryOps = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.insertSpaceBeforeUnaryOp")) {
                    _options.insertSpaceBeforeUnaryOps = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.replaceLineDelimiters")) {
                    _options.replaceLineDelimiters = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.lineEnding")) {
                    // The preference is honoured only when length equals the input length. With a
                    // partial region, or with the default length 0 on non-empty input, the
                    // document delimiter is used. The values are compared with the labels in
                    // Messages.
                    java.lang.String lineEnding = java.lang.String.valueOf(value);
                    // use the document's delimiter when only a region of the input is formatted:
                    if (input.length() != length)
                        _options.lineDelimiter = docLineDelimiter;
                    else if (lineEnding.equals(Messages.pref_formatterLineEndDocDefault))
                        _options.lineDelimiter = docLineDelimiter;
                    else if (lineEnding.equals(Messages.pref_formatterLineEndWindows))
                        _options.lineDelimiter = "\r\n";
                    else if (lineEnding.equals(Messages.pref_formatterLineEndUnix))
                        _options.lineDelimiter = "\n";
                    else
                        _options.lineDelimiter = docLineDelimiter;
                }
                if (key.equals("com.weldero.cside.pref.format.targetLineLength")) {
                    _options.targetLineLength = Integer.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.maxNestingForSplit")) {
                    _options.maxNestingForLineSplit = Integer.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.removeTrainlingWhitespace")) {
                    _options.removeTrailingWhitespace = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.insertBlankLinesAtCtrlStmts")) {
                    _options.insertLineAtControlStmts = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.insertBlankLineAfterVarDecl")) {
                    _options.insertLineAfterVarDecl = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.makeKeywordsLowerCase")) {
                    _options.fixKeywordCapitalization = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.fixBuiltinCapitaliztaiton")) {
                    _options.fixBuiltinCapitalization = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.makeBooleanLiteralsUpperCase")) {
                    _options.fixBoolLiteralCapitalization = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.alignComments")) {
                    _options.commentAlignLines = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.insertAsterisks")) {
                    _options.commentInsertAsterisk = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.useOnOffTags")) {
                    _options.useOnOffTags = Boolean.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.offTag")) {
                    _options.offTag = java.lang.String.valueOf(value);
                }
                if (key.equals("com.weldero.cside.pref.format.onTag")) {
                    _options.onTag = java.lang.String.valueOf(value);
                }
            });
        }
    }
}
