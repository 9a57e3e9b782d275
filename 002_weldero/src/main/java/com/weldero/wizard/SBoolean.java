/*
 * Boolean value with two shared instances, TRUE and FALSE, reachable only through the static
 * getters because the constructor is private. It renders as True or False, the same names the
 * environment binds them to, and compares by value.
 */
package com.weldero.wizard;

public class SBoolean extends SExpr {
    private boolean value;
    private static final SBoolean TRUE = new SBoolean( true );
    private static final SBoolean FALSE = new SBoolean( false );

    private SBoolean( boolean b ) {
        value = b;
    }

    public boolean isTrue() {
        return value;
    }

    @Override
    public String render() {
        return value ? "True" :"False";
    }

    public boolean getValue() {
        return value;
    }

    public static SBoolean getTrue() {
        return TRUE;
    }

    public static SBoolean getFalse() {
        return FALSE;
    }

    public static SBoolean get( boolean truth ) {
        return truth ? TRUE : FALSE;
    }

    @Override
    public boolean equals( Object obj ) {
        return (obj instanceof SBoolean) && (((SBoolean) obj).value == value);
    }
}
