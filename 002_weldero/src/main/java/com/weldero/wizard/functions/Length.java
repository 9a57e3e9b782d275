/*
 * Implements len, which returns the character count of a string or the element count of a list,
 * and 0 for any other value.
 */
package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;
import com.weldero.wizard.SInteger;
import com.weldero.wizard.SList;
import com.weldero.wizard.SString;

import java.util.List;

public class Length extends SFunction {

    public Length() {
        super("len");
        maxArgs = 1;
        minArgs = 1;
    }

    @Override
    protected SExpr call(SExprEnvironment env, List<SExpr> args)
            throws EvalException {
        checkArgCount(args);
        SExpr arg = args.get(0);
        // For example, "abc" gives 3, a list of three elements gives 3, and a number gives 0.
        if (arg instanceof SString) {
            return new SInteger(((SString)arg).getValue().length());
        } else if (arg instanceof SList) {
            return new SInteger(((SList)arg).size());
        } else {
            return new SInteger(0);
        }
    }

}
