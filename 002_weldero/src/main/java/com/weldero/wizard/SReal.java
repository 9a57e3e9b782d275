/*
 * Floating-point literal backed by a double. Rendering uses Double.toString, so 1 renders as 1.0.
 * Equality uses ==, so NaN never equals itself.
 */
package com.weldero.wizard;

public class SReal extends SExpr {
    private double value;

    public SReal( String text ) {
        value = Double.parseDouble( text );
    }

    public SReal( double value ) {
        this.value = value;
    }

    @Override
    public String render() {
        return Double.toString( value );
    }

    public double getValue() {
        return value;
    }

    public boolean equals( Object obj ) {
        return (obj instanceof SReal) && (((SReal) obj).value == value);
    }
}
