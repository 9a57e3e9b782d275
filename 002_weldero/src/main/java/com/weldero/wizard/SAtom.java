/*
 * Named symbol. Evaluating it looks its name up in the environment and returns the bound value. An
 * unbound name prints a notice and evaluates to the atom itself. Equality compares names only.
 */
package com.weldero.wizard;

public class SAtom extends SExpr {
    protected String name;

    public SAtom( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String render() {
        return name;
    }

    @Override
    public SExpr evaluate( SExprEnvironment env ) throws EvalException {
        if ( env.contains( name )) {
            return env.get( name );
        } else {
            System.out.println("Unknown name " + name );
            return super.evaluate( env );
        }
    }

    public boolean equals( Object obj ) {
        return ((obj instanceof SAtom) && (((SAtom) obj).name.equals( name )));
    }

}
