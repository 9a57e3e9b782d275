/*
 * Describes callable types by return type, variadic flag and ordered argument list. Argument
 * resolves its type name through TypeFactory.getType, so unknown names become cached generic
 * types.
 */
package com.weldero.oscript.tools.types;

import com.weldero.oscript.tools.TypeFactory;

import java.util.List;

public interface Callable {

	public class Argument {
		public Argument(String type, boolean optional) {
			this.type = TypeFactory.getType(type);
			this.optional = optional;
		}
		
		public String name = null;
		public KOSType type;
		public boolean optional;
	}
	
	KOSType getReturnType();
	boolean isVariadic();
	List<Argument> getArguments();
}
