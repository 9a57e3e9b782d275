/*
 * Implements add-snippet-to-feature, which takes a destination path, a feature name and a snippet.
 * It appends the snippet as a new element of that feature's list or assoc default value in the
 * stored OScript source. The source is parsed with ParserTools, and the code finds the first
 * FeatureDefinition whose name matches case-insensitively. An insertion offset is taken from the
 * parse tree and the text is rebuilt around it. The new source is written through
 * env.createFileWithContents only when the builder is non-empty; a missing feature or an unusable
 * type leaves it empty and returns false.
 */
package com.weldero.wizard.functions;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.parser.AST.Expr.AssocLiteral;
import com.weldero.oscript.parser.AST.Expr.ListLiteral;
import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.OScriptParser;
import com.weldero.oscript.parser.utils.ParserTools;
import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SNil;
import com.weldero.wizard.SString;

import java.io.IOException;
import java.util.List;

import org.antlr.v4.runtime.CommonTokenStream;

public class FAddSnippetToFeature extends SFunction {

    public FAddSnippetToFeature() {
        super("add-snippet-to-feature");
    }

    @Override
    protected int getMinArgs() {
        return 3;
    }

    @Override
    protected int getMaxArgs() {
        return 3;
    }

    @Override
    protected SExpr call(SExprEnvironment env, List<SExpr> args)
            throws EvalException {
        checkArgCount(args);
        // All three arguments must be string literals before evaluation; otherwise the call
        // returns nil.
        if (args.get(0) instanceof SString && args.get(1) instanceof SString
                && args.get(2) instanceof SString) {
            final String destPath = ((SString) args.get(0).evaluate(env)).getValue();
            final String featureName = ((SString) args.get(1).evaluate(env)).getValue();
            String out;
            try {
                out = ((SString) args.get(2).evaluate(env)).getValue();
                final String source = env.getSourceFile(destPath);
                final StringBuilder newSource = new StringBuilder();

                ParserTools.parseFileThen(source, ParserTools.parseFile,
                        new ParserTools.ParseFileContinuation() {
                            public void run(ASTBase ast,
                                    CommonTokenStream tokStream) {
                                ObjectDefn objDef = (ObjectDefn) ast;
                                for (Feature feature: objDef.getFeatures()) {
                                    // The first name match that is a FeatureDefinition wins. The
                                    // loop breaks after it whether or not an insertion point was
                                    // found.
                                    if (feature.getName().getName().equalsIgnoreCase(featureName) &&
                                            feature instanceof FeatureDefinition) {
                                        FeatureDefinition featDef = (FeatureDefinition)feature;
                                        int endPos = -1;
                                        boolean needComma = false;
                                        boolean needEquals = false;
                                        // With no default value, only list or assoc features get
                                        // one, inserted after the feature name with needEquals
                                        // set. Other types leave endPos at -1, so nothing is
                                        // written and the result is false.
                                        if (featDef.getDefaultValue() == null) {
                                            if (featDef.getType().getName().equalsIgnoreCase("list")
                                                    || featDef.getType().getName().equalsIgnoreCase("assoc")) {
                                                endPos = featDef.getName().getLocation().getEndIdx()+1;
                                                needEquals = true;
                                            }
                                        } else if (featDef.getDefaultValue() instanceof ListLiteral) {
                                            ListLiteral listLit = (ListLiteral)featDef.getDefaultValue();
                                            if (!listLit.getListEntries().isEmpty()) {
                                                needComma = true;
                                            }
                                            endPos = ((OScriptParser.ListLiteralContext)listLit.getContext()).getStop().getStartIndex();
                                        } else if (featDef.getDefaultValue() instanceof AssocLiteral) {
                                            AssocLiteral assocLit = (AssocLiteral)featDef.getDefaultValue();
                                            if (!assocLit.getEntries().isEmpty()) {
                                                needComma = true;
                                            }
                                            endPos = ((OScriptParser.AssocLiteralContext)assocLit.getContext()).getStop().getStartIndex();
                                        }
                                        if (endPos >= 0) {
                                            newSource.append(source.substring(0, endPos));
                                            // A new default value is wrapped. A list feature named
                                            // Items with snippet "1" becomes "Items = { 1 }"
                                            // followed by the rest of the original text, and an
                                            // assoc gets " =  assoc{ 1 }".
                                            if (needEquals) {
                                                newSource.append(" = ");
                                                if (featDef.getType().getName().equalsIgnoreCase("list")) {
                                                    newSource.append("{ ");
                                                } else if (featDef.getType().getName().equalsIgnoreCase("assoc")) {
                                                    newSource.append(" assoc{ ");
                                                }
                                                
                                            }
                                            // needComma is set only for a non-empty existing
                                            // literal and needEquals only when there is no default
                                            // value, so the two are never both true.
                                            if (needComma) {
                                                newSource.append(", ");
                                            }
                                            newSource.append(out);
                                            if (needEquals) {
                                                newSource.append(" }");
                                            }
                                            newSource.append(source.substring(endPos));
                                        } 
                                        break;
                                    }
                                }
                            }
                        });

                String result = newSource.toString();

                // Store the result only if we produced some output; otherwise,
                // parse error.
                if (result.isEmpty() == false) {
                    env.createFileWithContents(destPath, result);
                    return SBoolean.getTrue();
                } else {
                    return SBoolean.getFalse();
                }
                
            } catch (IOException ex) {
                throw new EvalException(ex);
            }

        }
        return SNil.get();
    }
}
