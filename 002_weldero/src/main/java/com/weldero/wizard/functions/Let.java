package com.weldero.wizard.functions;

import com.weldero.wizard.EvalException;
import com.weldero.wizard.SAtom;
import com.weldero.wizard.SExpr;
import com.weldero.wizard.SExprEnvironment;
import com.weldero.wizard.SFunction;

import java.util.List;

public class Let extends SFunction {
    public Let() {
        super("let");
        maxArgs = 2;
        minArgs = 2;
        // Lazy, so the name atom is not looked up. Only the value expression is evaluated.
        lazy = true;
    }

    @Override
    public SExpr call(SExprEnvironment env, List<SExpr> args)
            throws EvalException {
        checkArgCount(args);
        SExpr val = args.get(0);
        if (val instanceof SAtom) {
            env.put(((SAtom)val).getName(), args.get(1).evaluate(env));
            // Returns the atom itself, not the bound value.
            return val;
        } else {
            throw new InvalidArgException(this, 1, "SAtom", 
                    val.getClass().getSimpleName());
        }
    }
}
