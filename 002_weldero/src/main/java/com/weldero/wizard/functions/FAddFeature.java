/*
 * Implements the two-argument add-feature function. It inserts a block of text just before the END
 * token of the object declaration in an existing OScript source file and writes the result back.
 * The source comes from env.getSourceFile and is parsed with ParserTools; the continuation splices
 * the text into a StringBuilder. An empty builder afterwards means the continuation never ran, and
 * the function returns false. evaluateTemplate is also used by the freemarker function and renders
 * a FreeMarker template against the environment's scalar values.
 */
package com.weldero.wizard.functions;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.oscript.parser.utils.ParserTools;
import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SInteger;
import com.weldero.wizard.SNil;
import com.weldero.wizard.SReal;
import com.weldero.wizard.SString;

import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;

public class FAddFeature extends SFunction {

    public FAddFeature() {
        super("add-feature");
    }

    @Override
    protected int getMinArgs() {
        return 2;
    }

    @Override
    protected int getMaxArgs() {
        return 2;
    }

    @Override
    protected SExpr call(SExprEnvironment env, List<SExpr> args)
            throws EvalException {
        checkArgCount(args);
        // The type checks look at the unevaluated arguments, so only string literals pass. Any
        // other arguments return nil without being evaluated.
        if (args.get(0) instanceof SString && args.get(1) instanceof SString) {
            SString destPath = (SString) args.get(0).evaluate(env);
            SString featureContents = (SString) args.get(1).evaluate(env);
            try {
                final String out = featureContents.getValue();
                final String source = env.getSourceFile(destPath.getValue());
                final StringBuilder newSource = new StringBuilder();
                
                // Splices the text before END. For example, source "object X ... end" with text
                // "feature f" becomes the text up to "end", then "feature f", a newline, and then
                // "end" onward.
                ParserTools.parseFileThen(source, ParserTools.parseFile, 
                        new ParserTools.ParseFileContinuation() {
                    public void run(ASTBase ast, CommonTokenStream tokStream) {
                        ObjectDefn objDef = (ObjectDefn)ast;
                        OScriptParser.FileContext ctx = (OScriptParser.FileContext)objDef.getContext();
                        Token endTok = ctx.objectDecl().END().getSymbol();
                        newSource.append(source.substring(0, endTok.getStartIndex()));
                        newSource.append(out);
                        newSource.append("\n");
                        newSource.append(source.substring(endTok.getStartIndex()));
                    }
                });

                String result = newSource.toString();
                
                // Store the result only if we produced some output; otherwise, parse error.
                if (result.isEmpty() == false) {
                    env.createFileWithContents(destPath.getValue(), result);
                    return SBoolean.getTrue();
                }

                // Returns false when nothing was written.
                return SBoolean.getFalse();
            } catch (IOException ex) {
                throw new EvalException(ex);
            } 
        }
        return SNil.get();
    }

    /**
     * Builds the data model from the environment's values. Integers, strings, booleans and reals
     * are copied as boxed Java values, and every other SExpr kind is skipped. The template is then
     * rendered to a string.
     */
    public static String evaluateTemplate(SExprEnvironment env, 
            Template template) throws TemplateException, IOException {
        StringWriter out = new StringWriter();
        Map<String, Object> dataModel = new HashMap<String, Object>();
        for (Map.Entry<String, SExpr> param: env.getValues().entrySet()) {
            if (param.getValue() instanceof SInteger) {
                dataModel.put(param.getKey(), new Integer(((SInteger) param.getValue()).getValue()));
            } else if (param.getValue() instanceof SString) {
                dataModel.put(param.getKey(), new String(((SString) param.getValue()).getValue()));
            } else if (param.getValue() instanceof SBoolean) {
                dataModel.put(param.getKey(), new Boolean(((SBoolean) param.getValue()).getValue()));
            } else if (param.getValue() instanceof SReal) {
                dataModel.put(param.getKey(), new Double(((SReal) param.getValue()).getValue()));
            }
        }
        template.process(dataModel, out);
        return out.toString();
    }

}
