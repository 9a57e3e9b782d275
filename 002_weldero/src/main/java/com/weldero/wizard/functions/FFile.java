/*
 * Implements the two-argument file function. It evaluates both arguments, treats them as strings,
 * and writes the second to the path named by the first through env.createFileWithContents,
 * returning true. I/O failures are rethrown as EvalException.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SBoolean;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SString;

import java.io.IOException;
import java.util.List;

public class FFile extends SFunction {

    public FFile() {
        super("file");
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
        // Arguments are evaluated before their types are used, so computed paths and contents are
        // accepted here, unlike in add-feature.
        SExpr destPath = args.get(0).evaluate(env);
        SExpr fileContents = args.get(1).evaluate(env);
        String out;
        try {
            out = ((SString) fileContents).getValue();
            env.createFileWithContents(((SString) destPath).getValue(), out);
            return SBoolean.getTrue();
        } catch (IOException ex) {
            throw new EvalException(ex);
        }
    }

}
