package com.weldero.wizard;

public class SString extends SExpr {
    private String value;

    public SString( String value ) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Renders as a literal SParser reads back: in double quotes, with embedded quotes as \".
     */
    @Override
    public String render() {
        return "\"" + value.replace( "\"", "\\\"" ) + "\"";
    }

    public boolean equals( Object obj ) {
        return (obj instanceof SString) && ((SString) obj).value.equals( value );
    }
}
