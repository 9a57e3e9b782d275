package com.weldero.wizard;

import java.util.List;

/**
 * Constructing a function registers it as a core symbol under its name, for all environments. A
 * later function with the same name replaces the earlier one.
 */
public abstract class SFunction extends SAtom {
    protected int minArgs = 0;
    protected int maxArgs = Integer.MAX_VALUE;
    /**
     * When true, SList.evaluate passes the arguments unevaluated.
     */
    protected boolean lazy = false;

    protected int getMinArgs() {
        return minArgs;
    }

    protected int getMaxArgs() {
        return maxArgs;
    }

    /**
     * Override to do additional argument checks, such as type checks. Make sure to always call super.checkArgCount().
     * @param args the arguments passed to the function
     * @throws EvalException
     */
    protected void checkArgCount( List<SExpr> args ) throws EvalException {
        // Both bounds are inclusive.
        if ( args.size() < getMinArgs() ) {
            throw new TooFewArgumentsException( this, getMinArgs() );
        }
        if ( args.size() > getMaxArgs() ) {
            throw new TooManyArgumentsException( this, getMaxArgs() );
        }
    }

    public SFunction( String name ) {
        super( name );
        SExprEnvironment.registerCoreSymbol( name, this );
    }

    protected abstract SExpr call( SExprEnvironment env, List<SExpr> args ) throws EvalException;

    public boolean isLazy() {
        return lazy;
    }
}
