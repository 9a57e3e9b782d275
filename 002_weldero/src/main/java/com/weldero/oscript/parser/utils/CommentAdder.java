package com.weldero.oscript.parser.utils;

import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.OScriptParser;

import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

public class CommentAdder extends ASTVisitor
{
    private CommonTokenStream tokStream;

    private ChangeMaker changeMaker;

    public CommentAdder(CommonTokenStream tokStream, ChangeMaker changeMaker)
    {
        this.tokStream = tokStream;
        this.changeMaker = changeMaker;
    }

    @Override
    public void visit(Function node)
    {
        ParserRuleContext ctx = node.getContext();
        Token tok = ctx.getStart();

        // if this function is part of a feature declaration, start from the
        // start of that declaration
        boolean skipParams = false;
        // A function inside a feature takes its comments from above the feature, so scanning
        // starts at the feature's first token.
        if (ctx.getParent() instanceof OScriptParser.FeatureContext)
        {
            OScriptParser.FeatureContext featureDecl = (OScriptParser.FeatureContext)ctx.getParent();
            tok = featureDecl.getStart();
        }
            int i = tok.getTokenIndex();
            List<Token> precedingComments = getPrecedingComments(i);
            List<String> commentText = new LinkedList<String>();
            boolean skip = false;
            for (Token comment : precedingComments)
                if (!comment.getText().startsWith("//"))
                    skip = true;
            for (Token comment : precedingComments)
            {
                if (!skip && comment.getText().startsWith("//"))
                {
                    commentText.add(comment.getText().substring(2));
                    int startRange = comment.getStartIndex();
                    // back the start range up by the amount of tabbing
                    String s = getPreceedingWhitespace(comment.getTokenIndex());
                    startRange -= s.length();
                    // The stop index is inclusive, so stop+2 also removes the one character after
                    // the comment. The start is moved back to remove the indentation too.
                    changeMaker.makeChange(startRange, comment.getStopIndex() + 2, "");
                }
                else
                    skip = true;
            }

            if (!skip)
            {
                String tabbing = getPreceedingWhitespace(i);
                String newComment = tabbing + "/**\n";
                newComment += tabbing + " * " + node.getName().getName() + "\n";
                for (String line : commentText)
                    newComment += tabbing + " * " + line + "\n";

                for (Function.ArgDecl decl : node.getArguments())
                {
                    // Arguments with no declared type are listed as Dynamic.
                    newComment += tabbing + " * @param\t" + (decl.getType() != null ? decl.getType().getName() : "Dynamic") + "\t" + decl.getName().getName() + "\t\n";
                }
                newComment += tabbing + " * @returns\t" + (node.getType() != null ? node.getType().getName() : "Dynamic") + "\n";
                newComment += tabbing + " */\n" + tabbing;
                // Replaces the indentation before the first token. The new text ends with that
                // indentation again, so the function keeps its column.
                changeMaker.makeChange(tok.getStartIndex() - tabbing.length(),
                        tok.getStartIndex(), newComment);
            }
    }

    /**
     * Walks back past bare newline tokens and gathers channel-2 comments until it reaches any
     * other default-channel token. Each comment is put at the front, so the list is in source
     * order.
     */
    private List<Token> getPrecedingComments(int idx)
    {
        List<Token> tokens = new LinkedList<Token>();
        while (true)
        {
            --idx;
            Token tok = tokStream.get(idx);
            if (tok.getChannel() == Token.DEFAULT_CHANNEL)
            {
                if (tok.getText().equals("\n"))
                    continue;
                else
                    return tokens;
            }
            // comments are on channel 2
            else if (tok.getChannel() == 2)
                tokens.add(0, tok);
        }
    }

    /**
     * Collects hidden-channel text walking backward and passes over comments. It stops at the
     * first token on any other channel.
     */
    private String getPreceedingWhitespace(int idx)
    {
        String s = "";
        while (true)
        {
            --idx;
            Token tok = tokStream.get(idx);
            if (tok.getChannel() == Token.HIDDEN_CHANNEL)
            {
                s += tok.getText();
                continue;
            }
            // skip over comments, stop at anything else
            if (tok.getChannel() != 2)
                return s;
        }
    }

}
