/*
 * Wraps a list of Parameter objects so they can be held as an SExpr and iterated. Rendering puts
 * each parameter on its own line, indented by two tabs, which matches the section layout in
 * STemplate's render output.
 */
package com.weldero.wizard;

import com.weldero.wizard.parameters.Parameter;

import java.util.Iterator;
import java.util.List;

public class SParameters extends SExpr implements Iterable<Parameter> {
    private List<Parameter> parameters;

    public SParameters( List<Parameter> parameters ) {
        this.parameters = parameters;
    }

    @Override
    public String render() {
        StringBuilder sb = new StringBuilder();
        for ( Parameter parameter : parameters ) {
            sb.append( "\t\t" );
            sb.append( parameter.render() );
            sb.append( '\n' );
        }
        return sb.toString();
    }

    @Override
    public Iterator<Parameter> iterator() {
        return parameters.iterator();
    }
}
