package com.weldero.oscript.parser.utils;

import com.weldero.oscript.documentation.FieldDoc;
import com.weldero.oscript.documentation.FunctionDoc;
import com.weldero.oscript.documentation.ObjectDoc;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.ASTVisitor;
import com.weldero.oscript.parser.OScriptParser;

import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * The CommentParser walks an AST looking for any relevant comments about entities within
 * the AST.
 */
public class CommentParser extends ASTVisitor
{
    private CommonTokenStream tokStream;

    private ObjectDoc objDoc;

    public CommentParser(CommonTokenStream tokStream, ObjectDoc objDoc)
    {
        this.tokStream = tokStream;
        this.objDoc = objDoc;
    }

    /**
     * Several block comments above one function are all parsed into the same FunctionDoc. Line
     * comments are passed over.
     */
    @Override
    public void visit(Function node)
    {
        ParserRuleContext ctx = node.getContext();

        boolean seen = false;
        // scan for any preceding comments
        FunctionDoc cdoc = new FunctionDoc();

        // Comments back to the previous code token are gathered; blank lines do not stop the scan.
        List<Token> precedingComments = CommentTools.getPrecedingComments(tokStream, CommentTools.getFunctionStartTokIdx(ctx), false);

        for (Token comment : precedingComments)
        {
           // Make sure we don't sweep in any comments that might come before a definition
            // by checking for any inline comments. These should be ignored but should not clear
            // out any previously seen comments.
            if (!comment.getText().startsWith("//"))
            {
                seen = true;
                CommentTools.parseDoc(cdoc, CommentTools.getContents(comment.getText()));
            }
        }

        //no doc comment was found, so flag the doc as synthetic.
        if (seen == false)
            cdoc.setSynthetic(true);
        cdoc.setName(node.getName().getName());
        for (Function.ArgDecl arg : node.getArguments())
            cdoc.addParam(arg.getName().getName(), (arg.getType() != null) ? arg.getType().getName() : "Dynamic", arg.getDefaultValue() != null);
        cdoc.setModifier(node.getModifier());
        if (node.getType() != null)
            cdoc.setType(node.getType().getName());
        else
            cdoc.setType("Dynamic");

        objDoc.add(cdoc);
    }

    @Override
    public void visit(ObjectDefn node)
    {
        objDoc.setName(node.getFullyQualifiedName());
        if (node.getParentObject() != null)
            objDoc.setParent(node.getParentObject());

        // Requires that an ObjectDefn's context is a FileContext; otherwise the cast throws.
        OScriptParser.FileContext ctx = (OScriptParser.FileContext)node.getContext();
        Token tok = ctx.objectDecl().getStart();

        int i = tok.getTokenIndex();
        List<Token> precedingComments = CommentTools.getPrecedingComments(tokStream, i, false);

        for (Token comment : precedingComments)
        {
           // Make sure we don't sweep in any comments that might come before a definition
            // by checking for any inline comments. These should be ignored but should not clear
            // out any previously seen comments.
            if (!comment.getText().startsWith("//"))
            {
                String contents = CommentTools.getContents(comment.getText());
                // Each block comment replaces the description, so the last one before the object
                // declaration is kept.
                objDoc.setDesc(contents);
            }
        }
        // Unlike the Function and FeatureDefinition visits, this one hands on to the base visit.
        super.visit(node);
    }

    @Override
    public void visit(FeatureDefinition node)
    {
        ParserRuleContext ctx = node.getContext();

        boolean seen = false;
        // scan for any preceding comments
        FieldDoc cdoc = new FieldDoc();
        // The feature-start lookup works for any context; here it begins at the feature's own
        // first token.
        List<Token> precedingComments = CommentTools.getPrecedingComments(tokStream,
                CommentTools.getFunctionStartTokIdx(ctx), false);

        for (Token comment : precedingComments)
        {
            // Make sure we don't sweep in any comments that might come before a definition
            // by checking for any inline comments. These should be ignored but should not clear
            // out any previously seen comments.
            if (!comment.getText().startsWith("//"))
            {
                seen = true;
                CommentTools.parseDoc(cdoc, CommentTools.getContents(comment.getText()));
            }
        }
        //no doc comment was found, so flag the doc as synthetic.
        if (seen == false)
            cdoc.setSynthetic(true);
        cdoc.setName(node.getName().getName());
        cdoc.setModifier(node.getModifier());
        // Requires a declared type, since getType() is used without the null check that the
        // Function visit has.
        cdoc.setType(node.getType().getName());

        objDoc.add(cdoc);

    }
}
