package com.weldero.oscript.tools;

import com.weldero.oscript.parser.AST.ASTBase;
import com.weldero.oscript.tools.types.KOSType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stack frame for variable scopes
 */
public class VarDefStack {
	public class Definition {
		private String name;
		private ASTBase defnode;
		private KOSType type;
		
		public Definition(String name, ASTBase defnode, KOSType type) {
			this.name = name;
			this.defnode = defnode;
			this.type = type;
		}

		public String getName() { return name; }
		public ASTBase getDefnode() { return defnode; }
		public KOSType getType() { return type; }
	}

	/**
	 * One scope. Entries keep insertion order, and duplicate names are allowed.
	 */
	public class StackFrame {
		private List<Definition> entries = new ArrayList<Definition>();
		
		public void add(Definition entry) {
			entries.add(entry);
		}
		
		/**
		 * Get definition by name
		 * 
		 * @param name
		 * @return a {@link Definition} in this frame, or
		 *         <code>null</code> if there is none with that name
		 */
		public Definition getDefinition(String name) {
			// Names match ignoring case. With duplicates, the earliest added definition wins.
			for (Definition def: entries) {
				if (def.getName().equalsIgnoreCase(name))
					return def;
			}
			return null;
		}
		
		public List<Definition> getEntries() {
			return entries;
		}
	}
	
	/**
	 * push adds at the head, so the head is the innermost scope and the last element is the
	 * outermost.
	 */
	private Deque<StackFrame> stack = new ArrayDeque<StackFrame>();
	
	public void pushFrame() {
		stack.push(new StackFrame());
	}

	/**
	 * Hook for subclasses, called after the frame is already off the stack.
	 */
	public void onPop(StackFrame popped) { }
	
	public void popFrame() {
		// Throws NoSuchElementException if no frame is left.
		StackFrame popped = stack.pop();
		onPop(popped);
	}
	
	/**
	 * Register a definition explicitly at the current level 
	 * 
	 * @param name name of the definition
	 * @param defnode node at which the definition was found
	 * @param type type of the definition
	 * @return a {@link Definition} object with the given information
	 */
	public Definition addDefintion(String name, ASTBase defnode, KOSType type) {
		Definition entry = new Definition(name, defnode, type);
		// Needs at least one pushed frame; otherwise peek returns null and this throws
		// NullPointerException.
		stack.peek().add(entry);
		return entry;
	}
	
	/**
	 * Get the innermost recorded definition under a given name
	 * 
	 * @param name
	 * @return a {@link Definition} or <code>null</code> if not found in any scope 
	 */
	public Definition getDefinition(String name) {
		Definition def = null;
		// Iteration runs head to tail, innermost to outermost, so inner definitions shadow outer
		// ones.
		for (StackFrame frame: stack) {
			def = frame.getDefinition(name);
			if (def != null) return def;
		}
		return null;
	}
	
    /**
     * Register an implicit definition.
     *  
     *  This works like {@link VarDefStack#addDefintion(String, ASTBase, KOSType)}, but
     *  places the definition in the outermost scope, rather than the innermost.
     *  This allows free variables in scripts to be appropriately declared at global
     *  scope, rather than at a lesser depth.
     *  
     *  Implicit definitions at lesser scopes force a later usage in a (usually) anonymous
     *  function to intuit the level at which the variable is suppposed to be declared; use
     *  of this method simply enforces global scope.
     *  
     * @param name
     * @param defnode
     * @param type
     */
	public Definition implicitDef(String name, ASTBase defnode, KOSType type) {
		Definition entry = new Definition(name, defnode, type);
		// peekLast is the first frame pushed. Like addDefintion, this needs a frame on the stack.
		stack.peekLast().add(entry);
		return entry;
	}
}
