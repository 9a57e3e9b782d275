/*
 * Integer literal holding a Java int. The text constructor throws NumberFormatException for text
 * that is not a whole number in int range. Equality compares values.
 */
package com.weldero.wizard;

public class SInteger extends SExpr {
    private int value;

    public SInteger( String text ) {
        value = Integer.parseInt( text );
    }

    public SInteger( int value ) {
        this.value = value;
    }

    @Override
    public String render() {
        return Integer.toString( value );
    }

    public int getValue() {
        return value;
    }

    public boolean equals( Object obj ) {
        return (obj instanceof SInteger) && (((SInteger) obj).value == value);
    }
}
