/*
 * Joins the string arguments with '/' to build a path, skipping non-string values entirely.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SString;

import java.util.List;

public class PathJoin extends SFunction {
    public PathJoin() {
        super("path-join");
        minArgs = 2;
   }

    /**
     * Reports the same minimum of 2 that the constructor stores in minArgs.
     */
    @Override
    protected int getMinArgs() {
        return 2;
    }

    @Override
    protected SExpr call(SExprEnvironment env, List<SExpr> args) throws EvalException {
        // A separator is added only between kept strings, and existing slashes are not collapsed:
        // ("a", 5, "b/") gives "a/b/" and ("a/", "b") gives "a//b".
        checkArgCount(args);
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (SExpr arg : args) {
            if (arg instanceof SString) {
                if (!first) {
                    sb.append('/');
                }
                first = false;

                String path = ((SString) arg).getValue();
                sb.append(path);
            }
        }

        return new SString(sb.toString());
    }
}
