/*
 * List expression that doubles as a function call. Evaluating it looks up the first element's name
 * and calls the bound SFunction with the remaining elements as arguments. It renders as
 * space-separated elements in parentheses.
 */
package com.weldero.wizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SList extends SExpr implements Iterable<SExpr> {
	private List<SExpr> contents;

	public SList(List<SExpr> contents) {
		this.contents = contents;
	}

	public int size() {
		return contents.size();
	}

	public SExpr get( int i ) {
		return contents.get( i );
	}

	@Override
	public SExpr evaluate(SExprEnvironment env) throws EvalException {
		// An empty list fails here with IndexOutOfBoundsException, not EvalException.
		SExpr first = contents.get(0);
		if ( first instanceof SAtom ) {
			SExpr value = env.get( ((SAtom) first).getName() );
			if ( value instanceof SFunction ) {
				// If the function is lazy, pass the args as-is. Otherwise,
				// evaluate them before calling the function:
				List<SExpr> args;
				if ( ((SFunction) value).isLazy() ) {
					args = contents.subList(1, contents.size());
				} else {
					args = new ArrayList<SExpr>( contents.size() - 1 );
					for ( SExpr el : contents.subList(1, contents.size()) ) {
						// A nested list whose head name starts with @ is passed unevaluated even
						// to an eager function. For (f (@x 1) (g 2)), the first argument stays a
						// list and the second is evaluated.
						if ( el instanceof SList
								&& ((SList) el).get(0) instanceof SAtom
								&& ((SAtom) ((SList) el).get( 0 )).getName().startsWith( "@" )
						) {
							args.add( el );
						} else {
							SExpr evaled = el.evaluate( env );
							args.add( evaled );
						}
					}
				}
				return ((SFunction) value).call( env, args );
            } else {
				throw new EvalException(
						"'" + first.render() + "' is not a function." );
			}
		} else if ( first == null ) {
			throw new EvalException( "Unknown symbol" );
		} else {
			throw new EvalException( first.render() + " is not a symbol." );
		}
	}

    @Override
    public SExpr evaluate( SExprEnvironment env, String name, SExpr arg )
    		throws EvalException
    {
        // Binds name only while this evaluation runs. The finally removes it even on error, which
        // also deletes any earlier local binding of that name instead of restoring it.
        env.put( name, arg );
        try {
            return evaluate( env );
        } finally {
            env.remove( name );
        }
    }

    @Override
	public String render() {
		StringBuilder sb = new StringBuilder();
		sb.append( "(" );
		boolean first = true;
		for ( SExpr element : contents ) {
			if ( !first ) {
				sb.append( " " );
			}
			first = false;
			sb.append( element.render() );
		}
		sb.append( ")" );
		return sb.toString();
	}

	@Override
	public Iterator<SExpr> iterator() {
		return contents.iterator();
	}
}
