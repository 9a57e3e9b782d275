/*
 * Singleton nil value; every SNil compares equal and renders as nil.
 */
package com.weldero.wizard;

public class SNil extends SExpr {
    private static SNil instance = new SNil();
    public static SNil get() { return instance; }

    private SNil() {
    	// No-op
	}

    public String render() {
        return "nil";
    }

	public boolean equals( Object obj ) {
    	return (obj instanceof SNil);
	}
}
