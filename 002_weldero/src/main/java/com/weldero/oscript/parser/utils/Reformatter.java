/*
 * Rewrites OScript source in a fixed layout: an ASTVisitor walks the parsed tree and rebuilds
 * declarations, statements and expressions as text in a ChangeBlock, carrying along the comments
 * and preprocessor lines found between tokens. Statement visits append to the shared block cb and
 * lay it out with indent, trailingLines, topLevelWhitespace and addTrailingLines. Expression
 * visits store one block per node in reformattings, which getReformatting fetches after accept and
 * wraps in nearby comments and parentheses. Width choices compare currentCols plus line lengths
 * with targetCols, and splitForced carries a child's line break up so its parent breaks too.
 * Comment and directive tokens are claimed by raising their channel number by one, so no later
 * scan emits them again; with a character range only overlapping nodes are written, while
 * firstIncludedTok and lastIncludedTok grow to the token span that getText's result replaces,
 * reported by getStartOffset and getEndOffset.
 */
package com.weldero.oscript.parser.utils;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.Assignment;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.BinaryOp;
import com.weldero.oscript.parser.AST.Expr.Call;
import com.weldero.oscript.parser.AST.Expr.Conditional;
import com.weldero.oscript.parser.AST.Expr.ExprBase;
import com.weldero.oscript.parser.AST.Expr.Id;
import com.weldero.oscript.parser.AST.Expr.IndexElement;
import com.weldero.oscript.parser.AST.Expr.IndexRange;
import com.weldero.oscript.parser.AST.Expr.ListLiteral;
import com.weldero.oscript.parser.AST.Expr.ObjectID;
import com.weldero.oscript.parser.AST.Expr.ObjectName;
import com.weldero.oscript.parser.AST.Expr.UnaryOp;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;
import com.weldero.oscript.parser.AST.stmt.Break;
import com.weldero.oscript.parser.AST.stmt.CForLoop;
import com.weldero.oscript.parser.AST.stmt.Continue;
import com.weldero.oscript.parser.AST.stmt.Expr;
import com.weldero.oscript.parser.AST.stmt.ForEach;
import com.weldero.oscript.parser.AST.stmt.Goto;
import com.weldero.oscript.parser.AST.stmt.If;
import com.weldero.oscript.parser.AST.stmt.Label;
import com.weldero.oscript.parser.AST.stmt.Repeat;
import com.weldero.oscript.parser.AST.stmt.Return;
import com.weldero.oscript.parser.AST.stmt.StmtBase;
import com.weldero.oscript.parser.AST.stmt.StructuredFor;
import com.weldero.oscript.parser.AST.stmt.Switch;
import com.weldero.oscript.parser.AST.stmt.VarDecl;
import com.weldero.oscript.parser.AST.stmt.While;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.OScriptParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

public class Reformatter extends ASTVisitor {
    
    /**
     * Columns per tab in padding: each full four columns becomes one tab and the remainder becomes
     * spaces.
     */
    private static final int TAB_WIDTH = 4;
    /**
     * Formatted text per expression node, written by the expression visit methods and read back by
     * getReformatting right after it calls accept on that node; a node with no entry falls back to
     * its source text.
     */
    private HashMap<ASTBase, ChangeBlock> reformattings = new HashMap<>();

    
    /**
     * Each constant's ordinal is a token channel number, and each processed constant directly
     * follows its unprocessed one, so adding one to a token's channel marks it as already emitted;
     * addLeadingTokens depends on this order.
     */
    private enum ChannelType {
        UNPROCESSED_CODE,
        PROCESSED_CODE,
        UNPROCESSED_COMMENT,
        PROCESSED_COMMENT,
        UNUSED,
        UNPROCESSED_PREPROCESSOR,
        PROCESSED_PREPROCESSOR
    }
    
    /**
     * Column where the expression being formatted starts. formatExpr sets it from the current
     * line, and each expression visit widens it by the text it places before or around a child and
     * then restores it, so width checks against targetCols see the child's real position.
     */
    private int currentCols = 0;
    /**
     * Indent in columns for new top-level lines; visitBody, Switch, ObjectDefn, Script and the
     * split argument layout add four around their contents and take it back afterwards.
     */
    private int indent = 0;
    /**
     * Output block that statement and declaration visits append to directly; getText renders it.
     */
    private ChangeBlock cb = new ChangeBlock();
    /**
     * Number of empty lines added since the last text, or -1 while the last line holds text (set
     * by topLevelWhitespace); topLevelWhitespace and addTrailingLines only add the lines still
     * missing from the count they are asked for.
     */
    private int trailingLines = 0;
    /**
     * Column widths set by writeVarDecls just before it visits a group of declarations and read by
     * visit(VarDecl) to align types and names with tabs.
     */
    private int maxTypeLength;
    private int maxNameLength;
    /**
     * Set by an expression visit when it broke its output over lines; parents read it after each
     * child and fold it into their own decision, so the enclosing construct splits too.
     */
    private boolean splitForced;
    
    /**
     * Argument count at which a call always splits; -1 turns the rule off.
     */
    private int forceSplitFuncOnNArgs = -1;
    /**
     * When a call or Assoc literal is split, these put the first argument or entry on its own line
     * after the opening bracket.
     */
    private boolean funcArgsOnNewLine = true;
    private boolean assocArgsOnNewLine = true;
    
    /**
     * How writeVarDecls orders declarations that have no initial value; initialized declarations
     * keep source order in every mode.
     */
    private enum VarDeclSortOrder {
        NO_SORT,
        BY_TYPE_THEN_NAME,
        BY_NAME
    }
    
    private VarDeclSortOrder varDeclSortMode = VarDeclSortOrder.BY_TYPE_THEN_NAME;

    /**
     * Source tokens whose channels this formatter rewrites as it consumes comments and directives,
     * so a second pass over the same stream would find those tokens already claimed.
     */
    private final CommonTokenStream tokStream;
    private final int targetCols;
    /**
     * Character range to reformat, compared with ANTLR start and stop indexes; nodes and tokens
     * outside it are not emitted.
     */
    private final int startOffset;
    private final int endOffset;

    private final String lineDelimiter;
    /**
     * Character offset where the replaced text begins, taken from the earliest included token; 0
     * when nothing was included.
     */
    public int getStartOffset() {
        if (firstIncludedTok < Integer.MAX_VALUE)
            return tokStream.get(firstIncludedTok).getStartIndex();
        return 0;
    }

    /**
     * Exclusive character offset where the replaced text ends; 0 when no token was included.
     */
    public int getEndOffset() {
        if (lastIncludedTok >= 0)
            return tokStream.get(lastIncludedTok).getStopIndex() + 1; // ANTLR's stop index is inclusive, so bump this up one for an exclusive end
        return 0;
    }

    /**
     * Token index span of the source that getText replaces; the sentinels -1 and Integer.MAX_VALUE
     * mean nothing is included yet, and updates only widen the span.
     */
    private int lastIncludedTok = -1;
    private int firstIncludedTok = Integer.MAX_VALUE;

    /**
     * Formats the whole stream: the range 0 to Integer.MAX_VALUE overlaps every node.
     */
    public Reformatter(CommonTokenStream tokStream, String delimiter, int targetCols) {
        this.tokStream = tokStream;
        this.targetCols = targetCols;
        this.startOffset = 0;
        this.endOffset = Integer.MAX_VALUE;
        this.lineDelimiter = delimiter;
    }

    /**
     * Formats only nodes whose characters overlap startOffset to endOffset.
     */
    public Reformatter(CommonTokenStream tokStream, String delimiter, int targetCols, int startOffset, int endOffset) {
        this.tokStream = tokStream;
        this.targetCols = targetCols;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.lineDelimiter = delimiter;
    }


    /**
     * Formats an expression with a tab before any trailing end-of-line comment.
     */
    private ChangeBlock getReformatting(ExprBase expr) {
        return getReformatting(expr, "\t");
    }

    /**
     * Formats one expression node and wraps it with the comments around it. Leading comments stay
     * inside the node's own parentheses, an end-of-line comment goes after everything, and for
     * each enclosing parenthesized expression context the comments before its start and after its
     * stop are moved outside. For a parenthesized x followed by a // comment, the result reads ( x
     * ), then the padding and the comment.
     */
    private ChangeBlock getReformatting(ExprBase expr, String padding) {
        ChangeBlock result = new ChangeBlock();
        ChangeBlock outsideParenLeading = new ChangeBlock();
        ChangeBlock insideParenLeading = new ChangeBlock();
        ChangeBlock insideParenTrailing = new ChangeBlock();
        ChangeBlock outsideParenTrailing = new ChangeBlock();
        addLeadingTokens(expr.getContext().getStart(), insideParenLeading, false);
        // Taken before the other trailing scans, so the // comment is claimed here and kept at the
        // very end, outside any parentheses.
        addTrailingEolCommentTokens(expr.getContext().getStop(), outsideParenTrailing, "");
        // Padding is added only when a comment was found, so an expression without one gets no
        // stray padding.
        if (outsideParenTrailing.getLastLine() != null)
            outsideParenTrailing = new ChangeBlock(padding).append(outsideParenTrailing);
        ParserRuleContext parentCtx = expr.getContext();
        // Climbs every ancestor context; each one whose parent is a parenthesized expression
        // contributes its surrounding comments, and outer ones are prepended ahead of inner ones.
        while (parentCtx != null) {
            if (parentCtx.getParent() instanceof OScriptParser.ExprContext) {
                OScriptParser.ExprContext exprCtx = (OScriptParser.ExprContext) parentCtx.getParent();
                if (exprCtx.parenexpr != null) {
                    ChangeBlock tempBlock = new ChangeBlock();
                    addLeadingTokens(exprCtx.start, tempBlock, false);
                    tempBlock.append(outsideParenLeading);
                    outsideParenLeading = tempBlock;
                    addTrailingTokens(exprCtx.stop, outsideParenTrailing, padding);
                }
            }
            parentCtx = parentCtx.getParent();
        }
        // Comments still unclaimed after the expression's last token stay inside the parentheses.
        addTrailingTokens(expr.getContext().getStop(), insideParenTrailing, padding);

        // Reserves the four columns of '( ' and ' )' that parenthesize adds, so the child is
        // measured at its real starting column.
        if (expr.getParenthesized())
            currentCols += 4;
        expr.accept(this);
        ChangeBlock reformatted = reformattings.get(expr);
        // Node types without a visit override leave no entry, so their source text is used
        // unchanged.
        if (reformatted == null)
            reformatted = new ChangeBlock(expr.getContext().getText());
        reformatted = insideParenLeading.append(reformatted);
        reformatted.append(insideParenTrailing);

        if (expr.getParenthesized()) {
            reformatted = parenthesize(reformatted);
            currentCols -= 4;
        }
        // Order: outer leading comments, then the possibly parenthesized body, then the
        // end-of-line and outer trailing comments.
        result.append(outsideParenLeading);
        result.append(reformatted);
        result.append(outsideParenTrailing);
        return result;
    }

    /**
     * Appends every // comment between the last code token at or before tok and the next code
     * token, claiming each; other comment tokens are left for later scans. The last non-code,
     * non-comment token passed widens the replaced range.
     */
    private void addTrailingEolCommentTokens(Token tok, ChangeBlock cb, String padding) {
        int idx = tok.getTokenIndex();
        // Steps back from tok to the nearest code-channel token that is not an EOL, so the
        // scan starts right after real code.
        while (tok.getChannel() != ChannelType.UNPROCESSED_CODE.ordinal()
               || tok.getType() == OScriptParser.EOL) {
            tok = tokStream.get(--idx);
        }
        int streamLength = tokStream.size();
        Token lastTok = null;
        idx++;
        while (idx < streamLength) {
            tok = tokStream.get(idx);
            if (tok.getChannel() == ChannelType.UNPROCESSED_COMMENT.ordinal()) {
                String tokText = tok.getText();
                // Only the text from the first // onward is kept.
                if (tokText.contains("//")) {
                    cb.append(padding);
                    cb.append(tokText.substring(tokText.indexOf("//")));
                    cb.getLastLine().setUnbounded(true);
                    ((CommonToken) tok).setChannel(ChannelType.PROCESSED_COMMENT.ordinal());
                }
            } else if (tok.getChannel() == ChannelType.UNPROCESSED_CODE.ordinal()) {
                break;
            } else {
                lastTok = tok;
            }
            idx++;
        }
        updateLastIncludedTok(lastTok);
    }


    /**
     * Flattens a run of the same unparenthesized operator into its operands in source order; with
     * top true the root is split whatever its operator or parentheses. Example: a + b + c parsed
     * as (a + b) + c gives [a, b, c], while a + (b + c) written with parentheses gives [a, (b +
     * c)] because a parenthesized child is kept whole.
     */
    List<ExprBase> getOperandChain(ExprBase node, String targetOp, List<ExprBase> chainList, boolean top) {
        if (node instanceof BinaryOp) {
            BinaryOp binOp = (BinaryOp) node;
            // By Java precedence this reads as (not parenthesized and same operator) or top.
            if (!binOp.getParenthesized() && binOp.getOp().equals(targetOp) || top) {
                getOperandChain(binOp.getLeft(), targetOp, chainList, false);
                getOperandChain(binOp.getRight(), targetOp, chainList, false);
                return chainList;
            }
        }
        chainList.add(node);
        return chainList;
    }

    /**
     * Formats an operator chain as one flat list joined by the operator, each operand formatted
     * with currentCols moved right by the delimiter width. If any operand renders to more than one
     * line, ChangeBlock.joinWithComments joins them; otherwise they are joined on one line and
     * rejoined with breaks when a child split or the line would pass targetCols.
     */
    @Override
    public void visit(BinaryOp node) {
        String op = node.getOp();
        List<ExprBase> operands = new LinkedList<>();
        List<ChangeBlock> reformatted = new LinkedList<>();
        getOperandChain(node, op, operands, true);
        boolean isDot = node.getOp().equals(".");
        // The dot operator joins without spaces and every other operator with a space on each
        // side, so '+' becomes ' + ', three columns.
        String delimiter = isDot ? "." : " " + op + " ";
        currentCols += delimiter.length();
        boolean forceSplit = false;
        boolean opHasEolComment = false;
        for (ExprBase operand : operands) {
            splitForced = false;
            ChangeBlock reformattedOp = getReformatting(operand);
            // Rendering with \r\n as separator and searching for it detects an operand that spans
            // more than one line.
            if (reformattedOp.toString("\r\n").contains("\r\n"))
                opHasEolComment = true;
            reformatted.add(reformattedOp);
            forceSplit = forceSplit || splitForced;
        }
        currentCols -= delimiter.length();
        splitForced = forceSplit;

        ChangeBlock result;
        if (opHasEolComment) {
            result = ChangeBlock.joinWithComments(reformatted, delimiter);
        } else {
            result = ChangeBlock.join(reformatted, delimiter);
            if (splitForced || currentCols + result.getLastLineLength() > targetCols) {
                // The split delimiter ends each line with the operator and starts the next with
                // two spaces, so a + b + c becomes 'a +', '  b +', '  c'.
                delimiter = isDot ? ".\n  " : " " + op + "\n  ";
                result = ChangeBlock.join(reformatted, delimiter);
                splitForced = true;
            }
        }
        reformattings.put(node, result);
    }

    /**
     * Builds whitespace reaching targetCol: a tab for each full TAB_WIDTH, then spaces. Example:
     * 10 gives two tabs and two spaces; 3 gives three spaces.
     */
    public static String padding(int targetCol) {
        StringBuilder sb = new StringBuilder();
        while (targetCol >= TAB_WIDTH) {
            sb.append('\t');
            targetCol -= TAB_WIDTH;
        }
        while (targetCol > 0) {
            sb.append(' ');
            targetCol--;
        }
        return sb.toString();
    }

    /**
     * Formats a call as the receiver, then the arguments inside '( ' and ' )', or '()' when there
     * are none. Arguments stay on one line unless a child split, a // comment follows a comma, the
     * count reaches forceSplitFuncOnNArgs, or the joined line would pass the columns left after
     * the receiver; split arguments go one per line.
     */
    @Override
    public void visit(Call node) {
        ChangeBlock base = getReformatting(node.getReceiver(), " ");
        splitForced = false;
        ChangeBlock result;
        if (node.getArguments().isEmpty()) {
            result = base.append("()");
        } else {
            // Arguments start after the receiver and '( ', two columns.
            currentCols += base.getLastLineLength() + 2;
            List<ChangeBlock> reformattedArgs = new LinkedList<>();
            List<ChangeBlock> postCommaComments = new LinkedList<>();
            boolean forceSplit = false;
            for (ExprBase arg : node.getArguments()) {
                splitForced = false;
                reformattedArgs.add(getReformatting(arg, " "));
                forceSplit = forceSplit || splitForced;

                Token tok = arg.getContext().getStop();
                // Scans forward from the argument's last token to the first RPAREN or COMMA.
                // Comments after that token are collected as post-comma comments.
                while (tok.getType() != OScriptParser.RPAREN && tok.getType() != OScriptParser.COMMA) {
                    tok = tokStream.get(tok.getTokenIndex() + 1);
                }
                // Comments are taken after every comma but not after the closing parenthesis, so
                // the list has one entry fewer than the arguments, one per separator as
                // joinWithComments expects.
                if (postCommaComments.size() < node.getArguments().size() - 1) {
                    // Only // comments are taken here; block comments stay unclaimed, so the next
                    // argument's leading scan in getReformatting picks them up.
                    ChangeBlock comments = getTrailingTokens(tok, "", true);
                    postCommaComments.add(comments);
                    if (comments.getLastLine() != null && comments.getLastLine().isUnbounded())
                        forceSplit = true;
                }
            }
            splitForced = forceSplit;
            currentCols -= base.getLastLineLength() + 2;
            result = joinWithComments(reformattedArgs, postCommaComments, " ", " ");
            // Example: with targetCols 80, currentCols 10 and a 20-column receiver, a joined
            // argument list longer than 50 columns splits.
            if (result.getLastLineLength() > targetCols - currentCols - base.getLastLineLength() || forceSplit
                || (forceSplitFuncOnNArgs >= 0 && node.getArguments().size() >= forceSplitFuncOnNArgs)) {
                // Split form: a newline between arguments and a tab before each post-comma
                // comment.
                result = joinWithComments(reformattedArgs, postCommaComments, "\n", "\t");
                splitForced = true;
            }
            // The empty Line with indent 4 places the first argument on its own line after '('.
            if (splitForced && funcArgsOnNewLine)
                result = base.append("(").addLine(new ChangeBlock.Line("", 4)).append(result).append(" )");
            else
                result = base.append("( ").append(result).append(" )");
        }
        reformattings.put(node, result);
    }

    /**
     * Starts the next top-level line: adds only the empty lines still missing from
     * leadingNewlines, applies indent to the last line and marks that line as holding text.
     * Example: after addTrailingLines(1), a call with 1 adds nothing; from -1, a call with 0 adds
     * one line.
     */
    private void topLevelWhitespace(int leadingNewlines) {
        for (int i = 0; i < leadingNewlines - trailingLines; i++) {
            cb.addLine("");
        }
        cb.indentLastLine(indent);
        trailingLines = -1;
    }

    /**
     * Adds lines until numTrailingLines is reached and records that count; nothing is removed if
     * more are already present. From -1, a request for 1 adds two lines.
     */
    private void addTrailingLines(int numTrailingLines) {
        for (int i = trailingLines; i < numTrailingLines; i++) {
            cb.addLine("");
        }
        trailingLines = numTrailingLines;
    }

    /**
     * True when the node's location span meets the target range; both tests are inclusive, so
     * spans that only touch an end still count.
     */
    private boolean overlaps(ASTBase node) {
        int startIdx = node.getLocation().getStartIdx();
        int endIdx = node.getLocation().getEndIdx();
        return startOffset <= endIdx && endOffset >= startIdx;
    }

    /**
     * Writes continue, or continueif followed by its condition; nothing is written outside the
     * range.
     */
    @Override
    public void visit(Continue node) {
        Token firstTok = node.getContext().getStart();
        Token declLastTok = node.getContext().getStop();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);
            topLevelWhitespace(1);
            if (node.getCondition() != null) {
                cb.append("continueif ");
                formatExpr(node.getCondition());
            } else {
                cb.append("continue");
            }
            addTrailingLines(1);
        }
    }

    /**
     * Same as Continue, with break and breakif.
     */
    @Override
    public void visit(Break node) {
        Token firstTok = node.getContext().getStart();
        Token declLastTok = node.getContext().getStop();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);
            topLevelWhitespace(1);
            if (node.getCondition() != null) {
                cb.append("breakif ");
                formatExpr(node.getCondition());
            } else {
                cb.append("break");
            }
            addTrailingLines(1);
        }
    }

    /**
     * Formats an expression at the current end of cb: resets splitForced so an earlier expression
     * cannot force a split, takes the starting column from the last line, and appends the result.
     */
    private void formatExpr(ExprBase expr) {
        splitForced = false;
        currentCols = cb.getLastLineLength();
        ChangeBlock result = getReformatting(expr);
        cb.append(result);

    }

    /**
     * Writes the header 'for( init; cond; incr )' with each part optional. The header is tested
     * for overlap on its own; the body and end are handled whether or not it is written, so a
     * range inside the body still reaches them.
     */
    @Override
    public void visit(CForLoop node) {
        OScriptParser.CForLoopContext forCtx = (OScriptParser.CForLoopContext) node.getContext();
        Token firstTok = forCtx.getStart();
        // The header ends at the closing parenthesis, keeping the body out of the header's overlap
        // test.
        Token lastTok = forCtx.RPAREN().getSymbol();
        if (overlaps(firstTok, lastTok)) {
            doPreamble(firstTok, lastTok);
            topLevelWhitespace(1);
            cb.append("for( ");
            if (node.getInitExpr() != null) {
                formatExpr(node.getInitExpr());
            }
            cb.append("; ");
            if (node.getCondExpr() != null) {
                formatExpr(node.getCondExpr());
            }
            cb.append("; ");
            if (node.getIncrExpr() != null) {
                formatExpr(node.getIncrExpr());
            }
            cb.append(" )");
            addTrailingLines(1);
        }
        visitBody(node.getBody());
        Token endTok = forCtx.END().getSymbol();
        addEnd(endTok);
    }

    /**
     * Expression statement: 0 asks for no extra empty lines before or after, unlike the 1 used by
     * most other statements.
     */
    @Override
    public void visit(Expr node) {
        Token firstTok = node.getContext().getStart();
        Token lastTok = node.getContext().getStop();
        if (overlaps(firstTok, lastTok)) {
            doPreamble(firstTok, lastTok);
            topLevelWhitespace(0);
            formatExpr(node.getExpression());
            addTrailingLines(0);
        }
    }

    @Override
    public void visit(ForEach node) {
        OScriptParser.ForEachContext forCtx = (OScriptParser.ForEachContext) node.getContext();
        Token firstTok = forCtx.getStart();
        // The header ends at the last token of the looped-over expression.
        Token lastTok = node.getLoopOver().getContext().getStop();
        if (overlaps(firstTok, lastTok)) {
            doPreamble(firstTok, lastTok);

            topLevelWhitespace(1);
            cb.append("for ");
            cb.append(node.getLoopVariable().getName());
            cb.append(" in ");
            formatExpr(node.getLoopOver());
            addTrailingLines(1);
        }
        visitBody(node.getBody());
        Token endTok = forCtx.END().getSymbol();
        addEnd(endTok);
    }

    /**
     * Writes each clause header in turn: the first condition after if, later ones after elseif,
     * matched to ELSEIF tokens in order, and a clause beyond the last condition as else. Each
     * header has its own overlap test, each clause body is visited either way, and one end closes
     * the statement.
     */
    @Override
    public void visit(If node) {
        int numClauses = node.getClauses().size();
        OScriptParser.IfStmtContext ifCtx = (OScriptParser.IfStmtContext) node.getContext();
        List<TerminalNode> elseifs = ifCtx.ELSEIF();
        int elseifIdx = 0;
        for (int i = 0; i < numClauses; i++) {
            Token lastDeclTok, firstTok;
            // More clauses than conditions means the last clause is else, whose header is the
            // single ELSE token.
            if (i >= node.getConditions().size()) {
                firstTok = ifCtx.ELSE().getSymbol();
                lastDeclTok = firstTok;
            } else {
                if (i == 0) {
                    firstTok = ifCtx.IF().getSymbol();
                } else {
                    firstTok = elseifs.get(elseifIdx++).getSymbol();
                }
                // The i-th EOL of the if context is taken as the last token of the i-th
                // condition's header.
                lastDeclTok = ifCtx.EOL(i).getSymbol();
            }
            if (overlaps(firstTok, lastDeclTok)) {
                updateFirstIncludedTok(firstTok);
                updateLastIncludedTok(lastDeclTok);
                addLeadingTokens(firstTok, cb, true);
                topLevelWhitespace(1);
                if (i >= node.getConditions().size()) {
                    addLeadingTokens(firstTok);
                    cb.append("else");
                    addTrailingTokens(firstTok);
                } else {
                    boolean addParens = true;
                    if (i == 0)
                        cb.append("if ");
                    else
                        cb.append("elseif ");
                    // Marking the condition parenthesized makes getReformatting wrap it, so 'if x
                    // > 1' is written 'if ( x > 1 )'; this changes the node itself.
                    node.getConditions().get(i).setParenthesized(true);
                    formatExpr(node.getConditions().get(i));
                }
                addTrailingLines(1);
            }
            visitBody(node.getClauses().get(i));
        }
        Token endTok = ifCtx.END().getSymbol();
        addEnd(endTok);
    }

    /**
     * Token types that are preprocessor directives; addLeadingTokens gives each a line of its own.
     */
    private boolean isPreprocToken(Token tok) {
        int type = tok.getType();
        return type == OScriptParser.IFDEF
               || type == OScriptParser.IFNDEF
               || type == OScriptParser.PP_ENDIF
               || type == OScriptParser.PP_ELSE
               || type == OScriptParser.DEFINE
                ;
    }

    private void addLeadingTokens(Token tok) {
        addLeadingTokens(tok, cb, false);
    }


    /**
     * Copies the comments and preprocessor lines between the previous code token and tok into cb,
     * claiming each, then lays them out. With clearLine they are arranged as whole lines before a
     * statement, with blank lines after block comments; without it block comments stay inline
     * followed by a space.
     */
    private void addLeadingTokens(Token tok, ChangeBlock cb, boolean clearLine) {
        int idx = tok.getTokenIndex() - 1;
        LinkedList<Token> nonCodeToks = new LinkedList<>();
        // Walks backward until a code-channel token that is not an EOL. Tokens on other channels are
        // skipped and not copied, including ones already claimed.
        while (idx >= 0) {
            tok = tokStream.get(idx--);
            if (tok.getChannel() == ChannelType.UNPROCESSED_PREPROCESSOR.ordinal()) {
                // Adding one moves the channel to the processed constant that follows, so no later
                // scan emits this token again.
                nonCodeToks.addFirst(tok);
                ((CommonToken) tok).setChannel(tok.getChannel() + 1);
            } else if (tok.getChannel() == ChannelType.UNPROCESSED_COMMENT.ordinal()) {
                nonCodeToks.addFirst(tok);
                ((CommonToken) tok).setChannel(tok.getChannel() + 1);
            } else if (tok.getChannel() == ChannelType.UNPROCESSED_CODE.ordinal() &&
                tok.getType() != OScriptParser.EOL) {
                // We're done!
                break;
            }
        }

        // Widens the replaced range over the gathered tokens; an empty list yields null, which
        // both calls ignore.
        updateLastIncludedTok(nonCodeToks.peekLast());
        updateFirstIncludedTok(nonCodeToks.peekFirst());
        LinkedList<Token> buffer = new LinkedList<>();
        boolean newline = true;

        // Before a statement a comment must not share a line with text already written, so a new
        // line is started unless an empty line is already pending.
        if (clearLine && !nonCodeToks.isEmpty() && trailingLines < 1) {
            cb.addLine("");
            trailingLines = 0;
        }
        for (Token curtok : nonCodeToks) {
            // A directive goes on a line of its own, marked unbounded with indent
            // Integer.MIN_VALUE, reusing the last line when it is still empty; whitespace held
            // before it is dropped.
            if (isPreprocToken(curtok)) {
                if (cb.getLastLineLength() > 0)
                    cb.addLine(new ChangeBlock.Line(curtok.getText(), Integer.MIN_VALUE, true));
                else {
                    cb.getLastLine().text = curtok.getText();
                    cb.getLastLine().indent = Integer.MIN_VALUE;
                    cb.getLastLine().setUnbounded(true);
                }
                buffer.clear();
                newline = false;
            } else if (newline && curtok.getType() == OScriptParser.WS) { // Swallow leading whitespace
                buffer.add(curtok);
            } else {
                // Whitespace held at a line start is written out before any following token that
                // is not a directive.
                if (!buffer.isEmpty()) {
                    for (Token oldTok : buffer) {
                        cb.append(oldTok.getText());
                    }
                    buffer.clear();
                }
                // An EOL starts a new line. A line following a claimed preprocessor token gets
                // the same unindented marker as the preprocessor line.
                if (curtok.getType() == OScriptParser.EOL) {
                        newline = true;
                        // An EOL gathered from the preprocessor channel belongs to a directive
                        // line, so the new line gets the same Integer.MIN_VALUE indent.
                        cb.addLine(new ChangeBlock.Line("", curtok.getChannel() == ChannelType.PROCESSED_PREPROCESSOR.ordinal() ? Integer.MIN_VALUE : 0 ));
                        trailingLines++;
                } else {
                    // A comment that starts a line before a statement is indented like the
                    // statement.
                    if (clearLine && newline && curtok.getChannel() == ChannelType.PROCESSED_COMMENT.ordinal()) {
                        topLevelWhitespace(0);
                    }
                    cb.append(curtok.getText());
                    if (curtok.getChannel() == ChannelType.PROCESSED_COMMENT.ordinal()) {
                        if (curtok.getText().startsWith("/*")) {
                            // Before a statement, a block comment gets two added lines when fewer
                            // than two are pending, and the count is left at 1, so the statement's
                            // topLevelWhitespace(1) adds none.
                            if (clearLine) {
                                if (trailingLines < 2) {
                                    cb.addLine("");
                                    cb.addLine("");
                                    trailingLines+=2;
                                }
                                trailingLines = 1;
                                newline = true;
                            } else {
                                cb.append(" ");
                            }
                        } else {
                            // A // comment always ends its line; with clearLine the count goes
                            // back to 0.
                            if (trailingLines < 1)
                                cb.addLine("");
                            if (clearLine)
                                trailingLines = 0;
                            newline = true;
                        }
                    } else {
                        newline = false;
                    }
                }
            }
        }

    }

    /**
     * Collects the comments between the last code token at or before tok and the next code token,
     * each trimmed, preceded by padding and claimed; a // comment marks its line unbounded. With
     * newlineCommentOnly only // comments are taken and block comments keep their channel. The
     * last non-code token passed widens the replaced range.
     */
    private ChangeBlock getTrailingTokens(Token tok, String padding, boolean newlineCommentOnly) {
        ChangeBlock result = new ChangeBlock();
        int idx = tok.getTokenIndex();
        // Stepping back first lets a caller pass an EOL or comment token and still scan the whole
        // gap after the code.
        while (tok.getChannel() != ChannelType.UNPROCESSED_CODE.ordinal()
               || tok.getType() == OScriptParser.EOL) {
            tok = tokStream.get(--idx);
        }
        int streamLength = tokStream.size();
        Token lastTok = null;
        idx++;
        for (; idx < streamLength; idx++) {
            tok = tokStream.get(idx);
            if (tok.getChannel() == ChannelType.UNPROCESSED_COMMENT.ordinal()) {
                if (newlineCommentOnly && !tok.getText().startsWith("//"))
                    continue;
                result.append(padding);
                result.append(tok.getText().trim());
                if (tok.getText().startsWith("//"))
                    result.getLastLine().setUnbounded(true);
                ((CommonToken) tok).setChannel(ChannelType.PROCESSED_COMMENT.ordinal());
            }

            if (tok.getChannel() == ChannelType.UNPROCESSED_CODE.ordinal()) {
                break;
            } else {
                lastTok = tok;
            }
        }
        updateLastIncludedTok(lastTok);
        return result;
    }

    /**
     * Shorthands that append to cb, with a tab or the given padding before each comment.
     */
    private void addTrailingTokens(Token tok) {
        addTrailingTokens(tok, cb, "\t");
    }

    private void addTrailingTokens(Token tok, String delimiter) {
        addTrailingTokens(tok, cb, delimiter);
    }

    private void addTrailingTokens(Token tok, ChangeBlock cb, String delimiter) {
        cb.append(getTrailingTokens(tok, delimiter, false));
    }

    /**
     * Writes 'repeat', the body, then 'until cond'; the two header lines are tested for overlap
     * separately because the body lies between them.
     */
    @Override
    public void visit(Repeat node) {
        Token firstTok = node.getContext().getStart();
        // The repeat header is its single start token.
        Token declLastTok = node.getContext().getStart();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);
            topLevelWhitespace(1);
            cb.append("repeat");
            addTrailingTokens(node.getContext().getStart());
            addTrailingLines(1);
        }
        visitBody(node.getBody());
        firstTok = ((OScriptParser.RepeatStmtContext) node.getContext()).UNTIL().getSymbol();
        declLastTok = node.getCondition().getContext().getStop();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);
            topLevelWhitespace(1);
            cb.append("until ");
            formatExpr(node.getCondition());
            addTrailingLines(1);
        }
    }

    @Override
    public void visit(Return node) {
        Token firstTok = node.getContext().getStart();
        Token declLastTok = node.getContext().getStop();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);
            topLevelWhitespace(1);
            cb.append("return");
            if (node.getReturnExpr() != null) {
                cb.append(" ");
                formatExpr(node.getReturnExpr());
            }
            else
                addTrailingTokens(declLastTok);
            addTrailingLines(1);
        }
    }

    /**
     * Writes 'for v = start to end', or downto, with 'by step' when an increment exists; the
     * header ends at the increment or, without one, at the end bound.
     */
    @Override
    public void visit(StructuredFor node) {
        OScriptParser.StructuredForLoopContext forCtx = (OScriptParser.StructuredForLoopContext) node.getContext();
        Token firstTok = forCtx.getStart();
        Token declLastTok = node.getIncrement() != null ? node.getIncrement().getContext().getStop() : node.getLoopEnd().getContext().getStop();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);
            topLevelWhitespace(1);
            cb.append("for ");
            cb.append(node.getLoopVariable().getName());
            cb.append(" = ");
            formatExpr(node.getLoopStart());
            if (node.isIncreasing())
                cb.append(" to ");
            else
                cb.append(" downto ");
            formatExpr(node.getLoopEnd());
            if (node.getIncrement() != null) {
                cb.append(" by ");
                formatExpr(node.getIncrement());
            }
            addTrailingLines(1);
        }
        visitBody(node.getBody());
        addEnd(forCtx.END().getSymbol());
    }

    /**
     * Writes the switch header, then each case block with its own header, body and end, then the
     * switch's end. Case blocks are matched to caseBlock contexts by position, so both lists must
     * be in the same order.
     */
    @Override
    public void visit(Switch node) {
        Token firstTok = node.getContext().getStart();
        Token declLastTok = node.getSwitchValue().getContext().getStop();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);

            topLevelWhitespace(1);
            cb.append("switch ");
            formatExpr(node.getSwitchValue());
            addTrailingLines(1);
        }
        // Raised around the case blocks, so case headers sit one level inside switch and their
        // bodies, which visitBody raises again, two levels inside.
        indent += 4;
        OScriptParser.SwitchStmtContext switchCtx = (OScriptParser.SwitchStmtContext) node.getContext();
        List<OScriptParser.CaseBlockContext> caseContexts = switchCtx.caseList().caseBlock();
        int caseContextIdx= 0;
        for (Switch.CaseBlock caseblk : node.getCaseBlocks()) {
            OScriptParser.CaseBlockContext caseCtx = caseContexts.get(caseContextIdx);
            Token lastCaseHeaderTok;
            // A default block's header is its DEFAULT token; otherwise the header ends at the last
            // case value.
            if (caseCtx.DEFAULT() != null) {
                lastCaseHeaderTok = caseCtx.DEFAULT().getSymbol();
            } else {
                lastCaseHeaderTok = caseCtx.constExpr().get(caseCtx.constExpr().size() - 1).getStop();
            }
            if (overlaps(caseCtx.getStart(), lastCaseHeaderTok)) {
                addLeadingTokens(caseCtx.getStart(), cb, true);
                updateFirstIncludedTok(caseCtx.getStart());
                updateLastIncludedTok(lastCaseHeaderTok);
                topLevelWhitespace(1);
                // A block with no case values is the default block; values are written comma
                // separated, as in 'case 1, 2'.
                if (caseblk.getCases().size() > 0) {
                    addLeadingTokens(caseContexts.get(caseContextIdx).CASE().getSymbol());
                    cb.append("case ");
                    boolean first = true;
                    for (ExprBase case_ : caseblk.getCases()) {
                        if (!first)
                            cb.append(", ");
                        first = false;
                        formatExpr(case_);
                    }
                } else {
                    addLeadingTokens(caseContexts.get(caseContextIdx).DEFAULT().getSymbol());
                    cb.append("default");
                }
                addTrailingLines(1);
            }
            // Each case body is visited and closed with its own end whether or not its header was
            // written.
            visitBody(caseblk.getBody());
            Token endTok = caseContexts.get(caseContextIdx).END().getSymbol();
            addEnd(endTok);

            caseContextIdx++;
        }
        indent -= 4;
        addEnd(switchCtx.END().getSymbol());
    }

    /**
     * Writes 'while cond', the body and end; the header runs from WHILE to the condition's last
     * token.
     */
    @Override
    public void visit(While node) {
        OScriptParser.WhileStmtContext ctx = (OScriptParser.WhileStmtContext) node.getContext();
        Token firstTok = ctx.WHILE().getSymbol();
        Token declLastTok = ctx.expr().getStop();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);
            topLevelWhitespace(1);
            cb.append("while ");
            formatExpr(node.getCondition());
            addTrailingLines(1);
        }
        visitBody(node.getBody());
        Token endTok = ctx.END().getSymbol();
        addEnd(endTok);
    }


    /**
     * Writes a block's 'end' line with its leading and trailing comments when the end token lies
     * in the range; the range is widened to the end token before comments are gathered.
     */
    public void addEnd(Token endTok) {
        if (overlaps(endTok, endTok)) {
            updateFirstIncludedTok(endTok);
            updateLastIncludedTok(endTok);
            addLeadingTokens(endTok, cb, true);
            topLevelWhitespace(1);
            cb.append("end");
            addTrailingTokens(endTok);
            addTrailingLines(1);
        }
    }

    /**
     * Writes a function header, its body and end. Arguments go on the header line unless a name is
     * followed by a // comment, a comma is followed by a comment, or the line would pass
     * targetCols; then each argument goes on its own line one indent deeper, with types and names
     * aligned in tab columns.
     */
    @Override
    public void visit(Function node) {
        // A function without a FunctionDefContext has no header or end; indent is lowered first so
        // visitBody's added four leaves its statements at the current level.
        if (!(node.getContext() instanceof OScriptParser.FunctionDefContext)) {
            indent -= 4;
            visitBody(node.getBody());
            indent += 4;
            return;
        }
        OScriptParser.FunctionDefContext funcCtx = (OScriptParser.FunctionDefContext) node.getContext();
        Token firstTok = getFirstFeatureTok(node);
        // Without parentheses the header ends at the name.
        Token lastTokInFuncDecl = funcCtx.RPAREN() != null ? funcCtx.RPAREN().getSymbol() : funcCtx.id().getStop();
        if (overlaps(firstTok, lastTokInFuncDecl)) {
            doPreamble(firstTok, lastTokInFuncDecl);

            topLevelWhitespace(1);
            // A given modifier is written in lower case and an empty one writes nothing; a missing
            // one becomes 'public ' only inside an object.
            if (node.getModifier() != null) {
                if (!node.getModifier().isEmpty()) {
                    cb.append(node.getModifier().toLowerCase());
                    cb.append(" ");
                }
            } else {
                if (node.getParent() instanceof ObjectDefn)
                    cb.append("public ");
            }
            // Comments before each header token are pulled in ahead of that token's text, so they
            // keep their place in the header.
            addLeadingTokens(funcCtx.FUNCTION().getSymbol());
            cb.append("function ");

            if (node.getType() != null) {
                addLeadingTokens(funcCtx.type().getStart());
                cb.append(node.getType().getName());
                cb.append(" ");
            }
            addLeadingTokens(funcCtx.id().start);
            cb.append(node.getName().getName());
            addTrailingTokens(funcCtx.id().start, " ");
            cb.append("(");
            if (funcCtx.LPAREN() != null)
                addTrailingTokens(funcCtx.LPAREN().getSymbol(), cb, " ");

            // Header width so far, used in the single-line width test below.
            int funcDeclLength = cb.getLastLineLength();
            if (!node.getArguments().isEmpty()) {
                // Local widths, separate from the fields read by visit(VarDecl).
                int maxTypeLength = 0, maxNameLength = 0;
                // -1 makes each topLevelWhitespace(0) in the split loop add one line (0 minus -1),
                // so every argument starts a line.
                trailingLines = -1;
                ArrayList<ChangeBlock> typeNames = new ArrayList<>();
                ArrayList<ChangeBlock> argNames = new ArrayList<>();
                ArrayList<ChangeBlock> defaultValues = new ArrayList<>();
                ArrayList<ChangeBlock> postCommaComments = new ArrayList<>();
                boolean hasPostCommaComments = false;
                boolean forceBreak = false;
                int j = 0;
                for (Function.ArgDecl arg : node.getArguments()) {
                    ChangeBlock typeName = new ChangeBlock();
                    // An argument without a type is written as Dynamic.
                    if (arg.getType() != null) {
                        addLeadingTokens(arg.getType().getContext().getStart(), typeName, false);
                        typeName.append(arg.getType().getName());
                    } else
                        typeName.append("Dynamic");
                    typeNames.add(typeName);
                    ChangeBlock argName = new ChangeBlock();
                    addLeadingTokens(arg.getName().getContext().getStart(), argName, false);
                    argName.append(arg.getName().getName());
                    addTrailingTokens(arg.getName().getContext().getStart(), argName, " ");
                    // An unbounded last line means a // comment followed the name, so a new line
                    // is started after it and the split layout is forced.
                    if (argName.getLastLine().isUnbounded()) {
                        argName.addLine("");
                        forceBreak = true;
                    }
                    argNames.add(argName);
                    maxTypeLength = Math.max(typeName.getLastLineLength(), maxTypeLength);
                    maxNameLength = Math.max(argName.getLastLineLength(), maxNameLength);
                    if (arg.getDefaultValue() != null) {
                        defaultValues.add(getReformatting(arg.getDefaultValue()));
                    } else {
                        defaultValues.add(null);
                    }
                    // Commas exist only between arguments, so the j-th comma is read for each
                    // argument but the last.
                    if (j + 1 < node.getArguments().size()) {
                        ChangeBlock postComma = new ChangeBlock();
                        addTrailingTokens(funcCtx.formalparamlist().COMMA(j).getSymbol(), postComma, " ");
                        postCommaComments.add(postComma);
                        if (!postComma.isEmpty())
                            hasPostCommaComments = true;
                    }
                    j++;
                }
                // Estimates the single-line width: type, name, ' = ' plus default when present,
                // and two for the separators. Example: 'Integer x' with no default counts 7 + 1 +
                // 2 = 10.
                int totalLength = 0;
                for (int i = 0; i < typeNames.size(); i++) {
                    ChangeBlock defaultValue = defaultValues.get(i);
                    totalLength += typeNames.get(i).getLastLineLength() + argNames.get(i).getLastLineLength()
                                   + (defaultValue != null ? defaultValue.getLastLineLength() + 3 : 0) + 2;
                }
                if (forceBreak || hasPostCommaComments || (funcDeclLength + totalLength + currentCols > targetCols)) {
                    // Tab columns past the longest type and name. Example: longest type 7 gives
                    // padding(12), three tabs; a 4-letter type drops 4 / 4 = 1 tab and keeps two,
                    // going from column 4 to 12 relative to the type's start, and a 7-letter type
                    // also keeps two, going from 7 to 12.
                    String typeTabs = padding(4 * ((maxTypeLength / 4) + 2));
                    String nameTabs = padding(4 * ((maxNameLength / 4) + 2));
                    indent += 4;
                    for (int i = 0; i < typeNames.size(); i++) {
                        topLevelWhitespace(0);
                        ChangeBlock typeName = typeNames.get(i);
                        ChangeBlock argName = argNames.get(i);
                        cb.append(typeName);
                        cb.append(typeTabs.substring(typeName.getLastLineLength() / 4));
                        cb.append(argName);
                        ChangeBlock defaultValue = defaultValues.get(i);
                        if (defaultValue != null) {
                            cb.append(nameTabs.substring(argName.getLastLineLength() / 4));
                            cb.append(" = ");
                            cb.append(defaultValue);
                        }
                        if (i < typeNames.size() - 1) {
                            cb.append(",");
                            cb.append(postCommaComments.get(i));
                        }
                    }
                    indent -= 4;
                } else {
                    // Single-line form: ' type name' for each argument, commas between, closed by
                    // ' )' below.
                    for (int i = 0; i < typeNames.size(); i++) {
                        cb.append(" ");
                        ChangeBlock typeName = typeNames.get(i);
                        ChangeBlock argName = argNames.get(i);
                        cb.append(typeName);
                        cb.append(" ");
                        cb.append(argName);
                        ChangeBlock defaultValue = defaultValues.get(i);
                        if (defaultValue != null) {
                            cb.append(" = ");
                            cb.append(defaultValue);
                        }
                        if (i < typeNames.size() - 1) {
                            cb.append(",");
                        }
                    }
                }
            }
            // An empty argument list closes right after '(', giving 'function f()'.
            cb.append(node.getArguments().isEmpty() ? ")" : " )");
            if (funcCtx.RPAREN() != null)
                addTrailingTokens(funcCtx.RPAREN().getSymbol());
            addTrailingLines(1);
        }
        // The body is visited whatever the header's overlap, so a range inside the body still
        // reaches its statements.
        visitBody(node.getBody());
        Token endTok = ((OScriptParser.FunctionDefContext) node.getContext()).END().getSymbol();
        if (overlaps(endTok, endTok)) {
            addEnd(endTok);
            // Trailing comments after the function's last token, then two empty lines before the
            // next feature.
            addTrailingTokens(node.getContext().getStop());
            addTrailingLines(2);
        }
    }

    /**
     * Emits a statement list one indent deeper. Consecutive declarations in the range are
     * collected and written as one aligned group when another statement arrives or the list ends;
     * declarations outside the range are neither collected nor written. After each other statement
     * except the last, blank lines and comments from the source gap are carried over.
     */
    @Override
    protected void visitBody(List<StmtBase> body) {
        indent += 4;
        boolean haveVarDecl = false;
        List<VarDecl> defaultVarDecl = new LinkedList<>();
        List<VarDecl> assignedVarDecl = new LinkedList<>();
        for (StmtBase stmt : body) {
            if (stmt instanceof VarDecl) {
                VarDecl decl = (VarDecl) stmt;
                if (overlaps(decl.getContext().getStart(), decl.getContext().getStop())) {
                    // A declaration of several names becomes one single-name VarDecl per name,
                    // sharing context and type, so each can be sorted and aligned alone.
                    if (decl.getDecls().size() > 1) {
                        for (VarDecl.DeclPair declpair : decl.getDecls()) {
                            VarDecl newDecl = new VarDecl(decl.getContext(), decl.getType());
                            if (declpair.getValue() != null)
                                assignedVarDecl.add(newDecl);
                            else
                                defaultVarDecl.add(newDecl);
                            newDecl.addDecl(declpair);
                        }
                    } else if (decl.getDecl(0).getValue() != null) {
                        assignedVarDecl.add(decl);
                    } else {
                        defaultVarDecl.add(decl);
                    }
                    haveVarDecl = true;
                }
            } else {
                // Flushing before the statement keeps the declaration group ahead of it in the
                // output.
                if (haveVarDecl) {
                    writeVarDecls(defaultVarDecl, assignedVarDecl);
                    haveVarDecl = false;
                }

                stmt.accept(this);
                // The gap after the last statement runs up to the next header or end line, whose
                // own leading scan collects its comments.
                if (overlaps(stmt.getContext().getStart(), stmt.getContext().getStop()) && stmt != body.get(body.size()-1)) {
                    fixSubsequentNewlines(stmt);
                }
            }
        }
        if (haveVarDecl) {
            writeVarDecls(defaultVarDecl, assignedVarDecl);
            haveVarDecl = false;
        }
        indent -= 4;

    }

    /**
     * Carries the blank lines and comments that follow a statement into cb. Counting starts after
     * the EOL ending the statement's line, so only further EOL tokens count: two empty lines
     * before the next statement give 2. An unclaimed comment in the gap is written on a line
     * placed by the count so far, and the count restarts at -1, so the EOL ending that comment's
     * line brings it to 0.
     */
    private void fixSubsequentNewlines(StmtBase stmt) {
        Token stop = stmt.getContext().getStop();
        int newlineCount = 0;
        // Moves to the first EOL after the statement, then one past it. Blank-line
        // counting begins on the line that follows.
        while (stop.getType() != OScriptParser.EOL && stop.getTokenIndex() < tokStream.size() - 1) {
            stop = tokStream.get(stop.getTokenIndex() + 1);
        }
        stop = tokStream.get(stop.getTokenIndex() + 1);
        boolean lastWasEOLComment = false;
        while (stop.getChannel() != ChannelType.UNPROCESSED_CODE.ordinal()
               || stop.getType() == OScriptParser.EOL) {
            // Stops at the stream's last token, so reads never go past its end.
            if (stop.getTokenIndex() >= tokStream.size() - 1)
                break;
            if (stop.getType() == OScriptParser.EOL && !lastWasEOLComment) {
                newlineCount++;
            }
            lastWasEOLComment = false;

            if (stop.getChannel() == ChannelType.UNPROCESSED_COMMENT.ordinal()) {
                topLevelWhitespace(newlineCount);
                newlineCount = -1;
                cb.append(stop.getText());
                if (stop.getText().startsWith("//")) {
                    addTrailingLines(0);
                } else
                    cb.append(" ");
                ((CommonToken) stop).setChannel(ChannelType.PROCESSED_COMMENT.ordinal());
            }
            stop = tokStream.get(stop.getTokenIndex() + 1);
        }
        // -1 means the last comment had no EOL before the next code token; the counter is then set
        // to 0 instead of adding lines.
        if (newlineCount >= 0) {
            addTrailingLines(newlineCount);
        } else {
            trailingLines = 0;
        }
    }

    /**
     * Orders by the first declared name, ignoring case.
     */
    private class SortByName implements Comparator<VarDecl> {
        @Override
        public int compare(VarDecl o1, VarDecl o2) {
            return o1.getDecls().get(0).getName().getName().toUpperCase().compareTo(o2.getDecl(0).getName().getName().toUpperCase());
        }
    }

    /**
     * Orders by type, then by first declared name, both ignoring case.
     */
    private class SortByTypeThenName implements Comparator<VarDecl> {
        @Override
        public int compare(VarDecl o1, VarDecl o2) {
            int compareResult = o1.getType().toUpperCase().compareTo(o2.getType().toUpperCase());
            if (compareResult != 0)
                return compareResult;
            return o1.getDecls().get(0).getName().getName().toUpperCase().compareTo(o2.getDecl(0).getName().getName().toUpperCase());
        }
    }

    /**
     * Writes a run of declarations: uninitialized ones first, sorted by varDeclSortMode, then
     * initialized ones in source order, with one empty line between the groups when both exist and
     * two after. Type width is measured over both groups; name width only over the initialized
     * ones.
     */
    public void writeVarDecls(List<VarDecl> defaultVarDecl, List<VarDecl> assignedVarDecl) {
        if (varDeclSortMode != VarDeclSortOrder.NO_SORT) {
            VarDecl[] defaultDeclArray = defaultVarDecl.toArray(new VarDecl[]{});
            Arrays.sort(defaultDeclArray, varDeclSortMode == VarDeclSortOrder.BY_TYPE_THEN_NAME ? new SortByTypeThenName() : new SortByName());
            // Clearing the caller's list before reading the sorted copy leaves that list empty for
            // the next run, as the clear of assignedVarDecl below does for the other list.
            defaultVarDecl.clear();
            defaultVarDecl = Arrays.asList(defaultDeclArray);
        }
        maxTypeLength = 0;
        maxNameLength = 0;
        for (VarDecl decl : defaultVarDecl) {
            maxTypeLength = Math.max(decl.getType().length(), maxTypeLength);
        }
        for (VarDecl decl : assignedVarDecl) {
            maxTypeLength = Math.max(decl.getType().length(), maxTypeLength);
            maxNameLength = Math.max(decl.getDecl(0).getName().getName().length(), maxNameLength);
        }
        // Adding 7 before the division by four in visit(VarDecl) pushes the column past the
        // longest entry. Example: longest type 'Integer' gives 14, so types are padded to 14 / 4 =
        // 3 tab stops.
        maxTypeLength += 7;
        maxNameLength += 7;
        if (!defaultVarDecl.isEmpty()) {
            for (VarDecl decl : defaultVarDecl) {
                decl.accept(this);
            }
        }
        if (!defaultVarDecl.isEmpty() && !assignedVarDecl.isEmpty()) {
            addTrailingLines(1);
        }
        if (!assignedVarDecl.isEmpty()) {
            for (VarDecl decl : assignedVarDecl) {
                decl.accept(this);
            }
        }
        assignedVarDecl.clear();
        addTrailingLines(2);
    }

    /**
     * Writes 'goto label' with its trailing comments.
     */
    @Override
    public void visit(Goto node) {
        Token firstTok = node.getContext().getStart();
        Token declLastTok = node.getContext().getStop();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);
            topLevelWhitespace(1);
            cb.append("goto ");
            cb.append(node.getLabel());
            addTrailingTokens(node.getContext().getStop());
            addTrailingLines(1);
        }
    }

    @Override
    public void visit(ObjectID node) {
        super.visit(node);
    }

    @Override
    public void visit(ObjectName node) {
        if (node.getParenthesized()) {
        }
        super.visit(node);
    }

    /**
     * Writes 'package name', the object line with its modifier (defaulting to 'public '), quoted
     * name and optional 'inherits parent', then each feature in the range one indent deeper, then
     * the object's end. The context is the whole file.
     */
    @Override
    public void visit(ObjectDefn node) {
        OScriptParser.FileContext fileCtx = (OScriptParser.FileContext) node.getContext();
        OScriptParser.PackageDeclContext pkgCtx = fileCtx.packageDecl();
        OScriptParser.ObjectDeclContext objCtx = fileCtx.objectDecl();
        // The header ends at the parent name when one is given, otherwise at the object name.
        Token lastTokenInDecl = objCtx.parentname != null ? objCtx.parentname.getStop() : objCtx.objectname.getStop();
        if (overlaps(fileCtx.getStart(), lastTokenInDecl)) {
            // The replaced text then starts at the file's first token, so tokens before the
            // package line are included.
            firstIncludedTok = 0;
            updateLastIncludedTok(lastTokenInDecl);

            addLeadingTokens(pkgCtx.getStart(), cb, true);
            // -1 marks the package line as holding text, so addTrailingLines(1) adds two lines
            // after it.
            trailingLines = -1;
            cb.append("package ");
            cb.append(node.getPackageName());
            addTrailingLines(1);
            addLeadingTokens(objCtx.getStart(), cb, true);
            if (node.getModifier() != null) {
                cb.append(node.getModifier().toLowerCase());
                cb.append(" ");
            } else {
                cb.append("public ");
            }
            cb.append("object ");
            cb.append(node.getName().getQuotedName());
            if (node.getParentObject() != null) {
                cb.append(" inherits ");
                cb.append(node.getParentObject());
            }
            trailingLines = -1;
            addTrailingLines(1);
            indent += 4;
        } else {
            indent += 4;
        }
        // Features outside the range are skipped here; visit(FeatureDefinition) has no overlap
        // test of its own.
        for (Feature feat : node.getFeatures()) {
            if (overlaps(feat)) {
                feat.accept(this);
            }
        }
        indent -= 4;
        addEnd(objCtx.END().getSymbol());
    }


    /**
     * Character-offset test on tokens; ANTLR stop indexes are inclusive. Example: with range 100
     * to 200, a token spanning 150 to 160 overlaps and one spanning 201 to 210 does not.
     */
    private boolean overlaps(Token start, Token stop) {
        int startIdx = start.getStartIndex();
        int endIdx = stop.getStopIndex();
        return startOffset <= endIdx && endOffset >= startIdx;
    }

    /**
     * A script with a ScriptFeatureContext is written as 'script name', its functions one indent
     * deeper, then 'endscript'; any other script has its functions visited directly with no
     * header.
     */
    @Override
    public void visit(Script node) {
        if (node.getContext() instanceof OScriptParser.ScriptFeatureContext) {
            Token firstTok = getFirstFeatureTok(node);
            Token declLastTok = node.getName().getContext().stop;
            if (overlaps(firstTok, declLastTok)) {
                doPreamble(firstTok, declLastTok);

                topLevelWhitespace(1);
                if (node.getModifier() != null) {
                    if (!node.getModifier().isEmpty()) {
                        cb.append(node.getModifier().toLowerCase());
                        cb.append(" ");
                    }
                } else {
                    // Unlike functions, a missing modifier here becomes 'public ' wherever the
                    // script sits.
                    cb.append("public ");
                }
                cb.append("script ");
                cb.append(node.getName().getQuotedName());
                addTrailingLines(1);
            }
            // Functions are indented one level inside the script, and each tests its own header
            // for overlap.
            indent += 4;
            for (Function func : node.getFunctions()) {
                func.accept(this);
            }
            indent -= 4;
            Token endTok = ((OScriptParser.ScriptFeatureContext) node.getContext()).ENDSCRIPT().getSymbol();
            if (overlaps(endTok, endTok)) {
                updateFirstIncludedTok(endTok);
                updateLastIncludedTok(endTok);
                addLeadingTokens(endTok, cb, true);
                topLevelWhitespace(1);
                cb.append("endscript");
                addTrailingTokens(endTok);
                addTrailingLines(1);
            }
        } else {
            for (Function func : node.getFunctions()) {
                func.accept(this);
            }

        }
    }

    /**
     * Renders the block with the delimiter given to the constructor.
     */
    public String getText() {
        return cb.toStringWithIndent(lineDelimiter);
    }

    /**
     * Widens the start backward over WS tokens, so characters just before the first token are
     * replaced too.
     */
    private void updateFirstIncludedTok(Token tok) {
        if (tok != null) {
            int idx = tok.getTokenIndex();
            while (idx > 0 && expandableFirstToken(tokStream.get(idx - 1).getType()))
                idx--;
            firstIncludedTok = Math.min(firstIncludedTok, idx);
        }
    }

    private boolean expandableFirstToken(int type) {
        return type == OScriptParser.WS;
    }

    private boolean expandableLastToken(int type) {
        return type == OScriptParser.EOL;
    }

    /**
     * Widens the end forward over EOL tokens.
     */
    private void updateLastIncludedTok(Token tok) {
        if (tok != null) {
            int idx = tok.getTokenIndex();
            while (idx < tokStream.size() - 1 && expandableLastToken(tokStream.get(idx + 1).getType()))
                idx++;
            lastIncludedTok = Math.max(lastIncludedTok, idx);
        }
    }

    /**
     * A visibility modifier lives on the parent feature context, outside the feature's own
     * context, so this returns the modifier's first token when present and the context's start
     * otherwise.
     */
    private Token getFirstFeatureTok(Feature node) {
        if (node.getContext().getParent() instanceof OScriptParser.FeatureContext) {
            OScriptParser.FeatureContext featCtx = (OScriptParser.FeatureContext) node.getContext().getParent();
            if (featCtx.visibilityMod() != null) {
                return featCtx.visibilityMod().start;
            }
        }
        return node.getContext().start;
    }

    /**
     * Writes a feature line: modifier, type and quoted name separated by tabs, with an optional '
     * = value'. A modifier shorter than eight letters gets two tabs and a longer one gets one, so
     * 'public', 'private' (7) and 'override' (8) all end at the same tab stop as the 'public' and
     * two tabs used when no modifier is stored.
     */
    @Override
    public void visit(FeatureDefinition node) {
        Token firstTok = getFirstFeatureTok(node);
        updateFirstIncludedTok(firstTok);
        updateLastIncludedTok(node.getContext().getStop());
        addLeadingTokens(firstTok, cb, true);
        topLevelWhitespace(1);
        if (node.getModifier() != null) {
            cb.append(node.getModifier().toLowerCase());
            if (node.getModifier().toLowerCase().length() < 8)
                cb.append("\t");
            cb.append("\t");
        } else if (node.getParent() instanceof ObjectDefn) {
            cb.append("public\t\t");
        }
        if (node.getType() != null) {
            cb.append(node.getType().getName());
            cb.append("\t");
        } else {
            cb.append("Dynamic\t");
        }
        cb.append(node.getName().getQuotedName());
        if (node.getDefaultValue() != null) {
            cb.append(" = ");
            formatExpr(node.getDefaultValue());
        } else {
            addTrailingTokens(node.getContext().getStop());
        }
        addTrailingLines(1);
    }

    /**
     * Writes a declaration with the type padded to the column set by writeVarDecls and each name
     * padded to the name column. Example: maxTypeLength 14 gives 3 tab stops; 'List' (4) gets 3 -
     * 1 = 2 tabs and 'Integer' (7) also 2, so both names start 12 columns past the type's start.
     */
    @Override
    public void visit(VarDecl node) {
        Token firstTok = node.getContext().getStart();
        VarDecl.DeclPair lastDecl = node.getDecl(node.getDecls().size() - 1);
        Token lastTok = lastDecl.getValue() != null ? lastDecl.getValue().getContext().stop : lastDecl.getName().getContext().stop;
        if (overlaps(firstTok, lastTok)) {
            doPreamble(firstTok, lastTok);
            topLevelWhitespace(0);
            cb.append(node.getType());
            for (int i = 0; i < (maxTypeLength / 4) - (node.getType().length() / 4); i++)
                cb.append("\t");
            boolean first = true;
            for (VarDecl.DeclPair decl : node.getDecls()) {
                if (!first) {
                    cb.append(",");
                    topLevelWhitespace(0);
                    // Continuation names sit past the full type column, under the first name.
                    for (int i = 0; i < (maxTypeLength / 4); i++) {
                        cb.append("\t");
                    }
                }
                first = false;
                cb.append(decl.getName().getName());
                for (int i = 0; i < (maxNameLength / 4) - (decl.getName().getName().length() / 4); i++)
                    cb.append("\t");
                if (decl.getValue() != null) {
                    cb.append(" = ");
                    formatExpr(decl.getValue());
                } else {
                    // An uninitialized name collects the comment after the declaration here; an
                    // initialized one gets it from getReformatting.
                    addTrailingTokens(node.getContext().getStop());
                }
            }

            addTrailingLines(0);
        }
    }

    /**
     * Common start of a statement: leading comments are written first, then the statement's own
     * tokens join the replaced range.
     */
    public void doPreamble(Token firstTok, Token lastTok) {
        addLeadingTokens(firstTok, cb, true);
        updateFirstIncludedTok(firstTok);
        updateLastIncludedTok(lastTok);
    }

    /**
     * Formats a list literal as '{ a, b }', or '{}' when empty, with '@' before expanded entries.
     * It splits one entry per line when a child split, an entry ends on an unbounded line, a //
     * comment follows a separator, or the joined line would pass the columns left.
     */
    @Override
    public void visit(ListLiteral node) {
        // Four columns for '{ ' and ' }'.
        currentCols += 4;
        List<ChangeBlock> reformattedArgs = new LinkedList<>();
        List<ChangeBlock> postCommaComments = new LinkedList<>();
        boolean forceSplit = false;
        for (ListLiteral.ListEntry entry : node.getListEntries()) {
            ChangeBlock result = getReformatting(entry.getValue());
            forceSplit = forceSplit || splitForced;

            splitForced = false;
            if (result.getLastLine().isUnbounded())
                forceSplit = true;
            if (entry.isExpand())
                result = new ChangeBlock("@").append(result);
            reformattedArgs.add(result);
            Token tok = entry.getValue().getContext().getStop();
            // As for call arguments, comments after the RBRACE or COMMA following each entry
            // are collected.
            while (tok.getType() != OScriptParser.RBRACE && tok.getType() != OScriptParser.COMMA) {
                tok = tokStream.get(tok.getTokenIndex() + 1);
            }
            ChangeBlock comments = getTrailingTokens(tok, "", true);
            postCommaComments.add(comments);
            if (comments.getLastLine() != null && comments.getLastLine().isUnbounded())
                forceSplit = true;
        }
        currentCols -= 4;
        ChangeBlock result = ChangeBlock.join(reformattedArgs, ", ");
        // Example: targetCols 80 and currentCols 20 split once the joined entries pass 56 columns.
        if (result.getLastLineLength() > targetCols - currentCols - 4 || forceSplit) {
            splitForced = true;
            result = joinWithComments(reformattedArgs, postCommaComments, "\n ", "\t");
        } else {
            result = joinWithComments(reformattedArgs, postCommaComments, " ", " ");
        }
        if (!result.isEmpty())
            result = new ChangeBlock("{ ").append(result).append(" }");
        else
            result = new ChangeBlock("{}");
        reformattings.put(node, result);
    }

    /**
     * Formats an Assoc literal as 'Assoc{ k: v, ... }'. A pair breaks after its colon when key,
     * value and separator would pass targetCols, and the whole literal splits one pair per line
     * under the same conditions as a list literal.
     */
    @Override
    public void visit(AssocLiteral node) {
        // Nine columns: seven for 'Assoc{ ' and two for ' }'.
        currentCols += 9;
        List<ChangeBlock> reformattedArgs = new LinkedList<>();
        List<ChangeBlock> postCommaComments = new LinkedList<>();
        boolean forceSplit = false;
        for (AssocLiteral.Entry entry : node.getEntries()) {
            splitForced = false;
            ChangeBlock keytext = getReformatting(entry.getKey());
            forceSplit = forceSplit || splitForced;
            splitForced = false;
            ChangeBlock valtext = getReformatting(entry.getVal());
            forceSplit = forceSplit || splitForced;
            ChangeBlock result = new ChangeBlock();
            // Example: currentCols 60, key 8 and value 10 give 81, past 80, so the value moves to
            // a new line after ':' and the literal splits.
            if (keytext.getLastLineLength() + valtext.getLastLineLength() + 3 + currentCols > targetCols) {
                result = keytext.append(":\n  ").append(valtext);
                forceSplit = true;
            } else {
                result = keytext.append(": ").append(valtext);
            }
            if (result.getLastLine().isUnbounded())
                forceSplit = true;
            reformattedArgs.add(result);
            Token tok = entry.getVal().getContext().getStop();
            while (tok.getType() != OScriptParser.RBRACE && tok.getType() != OScriptParser.COMMA) {
                tok = tokStream.get(tok.getTokenIndex() + 1);
            }
            ChangeBlock comments = getTrailingTokens(tok, "", true);
            postCommaComments.add(comments);
            if (comments.getLastLine() != null && comments.getLastLine().isUnbounded())
                forceSplit = true;
        }
        currentCols -= 9;
        ChangeBlock result = ChangeBlock.join(reformattedArgs, ", ");
        if (result.getLastLineLength() > targetCols - currentCols - 4 || forceSplit) {
            splitForced = true;
            result = joinWithComments(reformattedArgs, postCommaComments, "\n ", "\t");
        }
        // Split with assocArgsOnNewLine: the first entry starts on a new indented line and '}'
        // ends the last line alone.
        if (assocArgsOnNewLine && splitForced)
            result = new ChangeBlock("Assoc{ ").addLine(new ChangeBlock.Line("", 4)).append(result).append("\n}");
        else
            result = new ChangeBlock("Assoc{ ").append(result).append(splitForced ? "\n }" : " }");
        reformattings.put(node, result);
    }

    /**
     * Concatenates blocks with the delimiter between each pair and none before the first or after
     * the last.
     */
    public ChangeBlock join(List<ChangeBlock> reformattedArgs, String delimiter) {
        ChangeBlock result = new ChangeBlock();
        boolean first = true;
        for (ChangeBlock change : reformattedArgs) {
            if (!first)
                result.append(delimiter);
            first = false;
            result.append(change);
        }
        return result;
    }

    /**
     * Joins blocks with a comma after each block but the last, then that block's post-comma
     * comment preceded by space when not empty, then the delimiter; comment i belongs to the
     * separator after block i. Example: blocks a and b, comment '// x', delimiter newline and
     * space tab give 'a,\t// x' with 'b' on the next line.
     */
    private ChangeBlock joinWithComments(List<ChangeBlock> reformattedArgs, List<ChangeBlock> postCommaComments, String delimiter, String space) {
        ChangeBlock result = new ChangeBlock();
        boolean first = true;
        int i = 0;
        for (ChangeBlock change : reformattedArgs) {
            if (!first) {
                result.append(",");
                ChangeBlock comment = postCommaComments.get(i++);
                if (!comment.isEmpty()) {
                    result.append(space);
                    result.append(comment);
                }
                result.append(delimiter);
            }
            first = false;
            result.append(change);
        }
        return result;
    }

    /**
     * Adds the four columns reserved in getReformatting.
     */
    private ChangeBlock parenthesize(ChangeBlock block) {
        return new ChangeBlock("( ").append(block).append(" )");
    }

    /**
     * Writes the operator then the operand; an operator made only of letters gets a space, so '-'
     * gives '-x' and 'not' gives 'not x'.
     */
    @Override
    public void visit(UnaryOp node) {
        currentCols += node.getOpName().length();
        ChangeBlock result = new ChangeBlock(node.getOpName());
        if (node.getOpName().matches("[a-zA-Z]*"))
            result.append(" ");
        result.append(getReformatting(node.getValue()));
        currentCols -= node.getOpName().length();
        reformattings.put(node, result);
    }

    /**
     * Identifiers are written in their quoted form.
     */
    @Override
    public void visit(Id node) {
        ChangeBlock result = new ChangeBlock(node.getQuotedName());
        reformattings.put(node, result);
    }

    /**
     * Writes 'lhs op rhs', using '=' when no operator is stored; when the whole would pass
     * targetCols, the right side moves to a new Line with indent 4.
     */
    @Override
    public void visit(Assignment node) {
        splitForced = false;
        ChangeBlock lhs = getReformatting(node.getLValue());
        lhs.append(" " + (node.getOp() != null ? node.getOp() : "=") + " ");
        // The right side is formatted as if four columns further right, then the shift is undone.
        currentCols += 4;
        splitForced = false;
        ChangeBlock rhs = getReformatting(node.getRValue());
        currentCols -= 4;
        if (currentCols + lhs.getLastLineLength() + rhs.getLastLineLength() > targetCols) {
            lhs.addLine(new ChangeBlock.Line("", 4)).append(rhs);
            splitForced = true;
        } else {
            lhs.append(rhs);
        }
        reformattings.put(node, lhs);
    }

    /**
     * Writes 'c ? a : b', breaking after '?' and ':' with two-space continuations when a part
     * split or the line would pass targetCols.
     */
    @Override
    public void visit(Conditional node) {
        splitForced = false;
        boolean forceSplit = false;
        ChangeBlock condition = getReformatting(node.getCondition());
        forceSplit |= splitForced;
        splitForced = false;
        // Each branch starts three columns further right for ' ? ' and ' : '; the -6 below undoes
        // both shifts.
        currentCols += 3;
        ChangeBlock trueBranch = getReformatting(node.getTrueBranch());
        forceSplit |= splitForced;
        splitForced = false;
        currentCols += 3;
        ChangeBlock falseBranch = getReformatting(node.getFalseBranch());
        forceSplit |= splitForced;
        splitForced = false;
        currentCols -= 6;
        ChangeBlock result = new ChangeBlock().append(condition).append(" ? ").append(trueBranch).append(" : ").append(falseBranch);
        if (result.getLastLineLength() + currentCols > targetCols || forceSplit) {
            splitForced = true;
            result = new ChangeBlock().append(condition).append(" ?\n  ").append(trueBranch).append(" :\n  ").append(falseBranch);
        }
        reformattings.put(node, result);
    }

    /**
     * Writes 'base[ index ]'; when split, a backslash and line break follow '[' and the index
     * starts four spaces in.
     */
    @Override
    public void visit(IndexElement node) {
        boolean forceSplit = false;
        splitForced = false;
        ChangeBlock base = getReformatting(node.getIndexBase());
        // Four columns for '[ ' and ' ]' after the base.
        currentCols += base.getLastLineLength() + 4;
        splitForced = false;
        ChangeBlock index = getReformatting(node.getIndex());
        forceSplit |= splitForced;
        currentCols -= base.getLastLineLength() + 4;
        ChangeBlock result;
        if (forceSplit || index.getLastLineLength() + 4 + base.getLastLineLength() + currentCols > targetCols) {
            result =  base.append("[\\\n    ").append(index).append(" ]");
            splitForced = true;
        } else {
            result = base.append("[ ").append(index).append(" ]");
        }
        reformattings.put(node, result);
    }

    /**
     * Writes 'base[ low : high ]' with either bound optional, as in 'x[ : 5 ]'; seven columns
     * cover '[ ', ' : ' and ' ]'.
     */
    @Override
    public void visit(IndexRange node) {
        boolean forceSplit = false;
        splitForced = false;
        ChangeBlock base = getReformatting(node.getIndexBase());
        currentCols += base.getLastLineLength() + 7;
        splitForced = false;
        ChangeBlock lowindex;
        if (node.getRangeStart() != null) {
            lowindex = getReformatting(node.getRangeStart());
            forceSplit |= splitForced;
            splitForced = false;
        } else {
            lowindex = new ChangeBlock();
        }
        ChangeBlock highindex;
        if (node.getRangeEnd() != null) {
            highindex = getReformatting(node.getRangeEnd());
            forceSplit |= splitForced;
        } else {
            highindex = new ChangeBlock();
        }
        currentCols -= base.getLastLineLength() + 7;
        ChangeBlock result;
        if (forceSplit || lowindex.getLastLineLength() + highindex.getLastLineLength() + 7 + base.getLastLineLength() + currentCols > targetCols) {
            result =  base.append("[\\\n    ").append(lowindex).append("\\\n     : ").append(highindex).append(" ]");
            splitForced = true;
        } else {
            result = base.append("[ ").append(lowindex).append(" : ").append(highindex).append(" ]");
        }
        reformattings.put(node, result);
    }

    /**
     * Writes 'name:' one indent left of the surrounding statements, then restores indent; no empty
     * line is requested after it.
     */
    @Override
    public void visit(Label node) {
        Token firstTok = node.getContext().getStart();
        Token declLastTok = node.getContext().getStop();
        if (overlaps(firstTok, declLastTok)) {
            doPreamble(firstTok, declLastTok);
            indent -= 4;
            topLevelWhitespace(1);
            cb.append(node.getName() + ":");
            addTrailingLines(0);
            indent += 4;
        }
    }
}
