/*
 * Collects a template's named properties, its optional parameter list and its ordered action
 * expressions. These are filled through the add and set methods and read back through the getters.
 * Rendering produces an indented text outline with Properties, Parameters when set, and Actions
 * sections, and properties appear in hash-map order.
 */
package com.weldero.wizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class STemplate extends SExpr {
    private Map<String,SExpr> properties = new HashMap<String, SExpr>();
    private SParameters parameters;
    private List<SExpr> actions = new ArrayList<SExpr>();

    @Override
    public String render() {
        StringBuilder sb = new StringBuilder();
        sb.append( "Template\n" );
        sb.append( "\tProperties:\n" );
        for ( Map.Entry<String, SExpr> entry : properties.entrySet() ) {
            sb.append( "\t\t" );
            sb.append( entry.getKey() );
            sb.append( ": " );
            sb.append( entry.getValue().render() );
            sb.append( '\n' );
        }
        if ( parameters != null ) {
            sb.append( "\tParameters:\n" );
            sb.append( parameters.render() );
        }
        sb.append( "\tActions:\n" );
        for ( SExpr action : actions ) {
            sb.append( "\t\t" );
            sb.append( action.render() );
            sb.append( '\n' );
        }
        return sb.toString();
    }

    public void addProperty( String name, SExpr value ) {
        // Drops the first character of the name, so addProperty(":title", v) stores the value
        // under title, and getProperty expects the stripped name. An empty name throws
        // StringIndexOutOfBoundsException, and a repeated name replaces the earlier value.
        properties.put( name.substring( 1 ), value );
    }

    public void setParameters( SParameters value ) {
        parameters = value;
    }

    public void addAction(SExpr element) {
        actions.add( element );
    }

    public String getProperty( String name ) {
        SExpr property = properties.get( name );
        // String properties return their raw value without quotes, other values return their
        // rendered text, and an absent name returns null.
        if ( property == null ) {
        	return null;
		} else if ( property instanceof SString ) {
        	return ((SString) property).getValue();
		} else {
        	return property.render();
		}
    }

    public SParameters getParameters() {
        return parameters;
    }

    public List<SExpr> getActions() {
        // Returns the list itself, so callers that add to it change this template's actions.
        return actions;
    }

	public Set<Map.Entry<String,SExpr>> getProperties() {
		// The entry set is backed by the map, so calling setValue on an entry changes the stored
		// property.
		return properties.entrySet();
	}
}
