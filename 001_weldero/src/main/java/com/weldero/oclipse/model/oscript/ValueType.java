package com.weldero.oclipse.model.oscript;

/**
 * OScript Value Types
 * 
 */
public enum ValueType {
	
	/**
	 * Ids must stay distinct across constants, since valueOf picks a constant by id alone.
	 */
	BOOLEAN(5, "Boolean", null),
	DATE(-7, "Date", null),
	INTEGER(2, "Integer", "0"),
	LIST(-2, "List", "{}"),
	LONG(-8, "Long", "0"),
	REAL(-4, "Real", "G0"),
	OBJREF(3, "Object", null),
	STRING(-1, "String", "''"),
	/**
	 * Same export name as STRING, but a different id.
	 */
	XLATE(-17, "String", null),
	ASSOC(-18, "Assoc", "A<1,?>"),
	UNDEFINED(0, "Dynamic", null),
	/**
	 * Constants built with the one-argument constructor have no export name, so isDynamicType is
	 * true for them and they export as "Dynamic".
	 */
	FRAME(10),
	RECARRAY(-110),
	RECORD(-109),
	SCRIPT(-3),
	ANY(-127);
	
	private int id;
	private String exportName;
	private String defaultValue;

	ValueType(int value, String exportName, String defaultValue) {
		this.id = value;
		this.exportName = exportName;
		this.defaultValue = defaultValue;
	}
	ValueType(int value) {
		this(value, null, null);
	}
	
	/**
	 * Returns the underlying ordinal value for this ValueType enumerator.
	 * 
	 * @return the ordinal value associated with this enumerator
	 */
	public int getValue(){
		return id;
	}
	
	/**
	 * Converts an ordinal value to a ValueType enumerator.
	 * 
	 * @param v Ordinal to convert
	 * @return the enumerator associated with the given ordinal value
	 */
	public static ValueType valueOf(int v){
		// An id that no constant carries resolves to UNDEFINED. The loop does not stop at a match,
		// so a repeated id would resolve to the last constant declared.
		ValueType retval = UNDEFINED;
		for(ValueType vtype : values()){
			if(vtype.id ==	v){
				retval = vtype;
			}
		}
		
		return retval;
	}
	
	/**
	 * Convenience method for obtaining a String representation
	 * of this ValueType for use in directly rendering a value
	 * in the user UI.
	 * 
	 * @return The String that is appropriate for use when displaying 
	 * this type in the user UI.
	 */
	public String getDisplayString(){
		// Built from the constant name, not the export name, so OBJREF displays as "objref".
		return toString().toLowerCase();
	}
	
	public String getExportName() {
		if (isDynamicType()) {
			return "Dynamic";
		}
		else {
			return exportName;
		}
	}
	
	public String getDefaultValue() {
		return this.defaultValue;
	}
	
	public boolean isDynamicType() {
		boolean retval = false;
		if (this.exportName == null) {
			retval = true;
		}
		return retval;
	}
	
	public boolean isDefaultValue(String value) {
		boolean retval = false;
		// A dynamic type accepts any value as its default, null included.
		if (isDynamicType()) {
			retval = true;
		}
		else {
			if (this.defaultValue == null) {
				return false;
			}
			retval = defaultValue.equals(value);
		}
		return retval;
	}
}
