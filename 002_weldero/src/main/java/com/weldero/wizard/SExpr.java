package com.weldero.wizard;

public abstract class SExpr {
    /**
     * An expression evaluates to itself unless a subclass overrides this.
     */
    public SExpr evaluate( SExprEnvironment env ) throws EvalException {
        return this;
    }

    public abstract String render();

    /**
     * Name and value are ignored here; SList binds them for the duration of its evaluation.
     */
    public SExpr evaluate( SExprEnvironment env, String name, SExpr value ) throws EvalException {
    	return this;
    }
    
    /*
     * In general, toString() and render() should have the same behavior.
     */
    public String toString() {
        return render();
    }
}
