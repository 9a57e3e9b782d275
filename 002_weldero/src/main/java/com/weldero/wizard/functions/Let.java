/*
 * Implements let, which binds the atom given as the first argument to the evaluated second
 * argument in the environment. It returns the atom itself.
 */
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
        // Lazy evaluation keeps the first argument as a name rather than a value; only the second
        // argument is evaluated, in call.
        lazy = true;
    }

    @Override
    public SExpr call(SExprEnvironment env, List<SExpr> args)
            throws EvalException {
        checkArgCount(args);
        SExpr nameAtom = args.get(0);
        if (nameAtom instanceof SAtom) {
            env.put(((SAtom)nameAtom).getName(), args.get(1).evaluate(env));
            return nameAtom;
        } else {
            throw new InvalidArgException(this, 1, "SAtom", 
                    nameAtom.getClass().getSimpleName());
        }
    }
}
