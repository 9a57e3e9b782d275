package com.weldero.oscript.tools.types;

/**
 * Common interface for Types which can have feature names (i.e., anything that
 * shows up after a dot).
 */
public interface Dottable {
	/**
	 * What do I allow after a .?
	 */
	enum DotType {
		/**
		 * Nothing
		 */
		NO_DOT, 
		/**
		 * Any expression
		 */
		DOT_ANY, 
		/**
		 * Only a string literal
		 */
		DOT_STRING, 
		/**
		 * Only an enumerated literal
		 */
		DOT_ENUM 
	}
	
	/**
	 * What kind of literal exprs can follow a dot?
	 * 
	 * @return a DotType
	 */
	public DotType dotType();
	
	/**
	 *
	 * @return The type that this returns on a dot
	 */
	public KOSType dotReturns();
	
	public boolean hasFeature(String name);
	public KOSType getFeatureType(String name);
	/**
	 * The flag says whether the feature is being called. KOSTypeClass then looks up methods before
	 * attributes.
	 */
	public KOSType getFeatureType(String string, boolean methodCalled);
}
