/*
 * Serializable record of one feature of an OSpace object, returned by IOScriptVM calls such as
 * getFeature and listFeatures, with a toString for compact display.
 */
package com.weldero.oscript;

import java.io.Serializable;

public class FeatureDTO implements Serializable {
	
	private static final long serialVersionUID = 1L;

	public String fName;
	
	public int fFeatureType;
	
	public long fDefiningObjectID;
	
	public long fOwningObjectID;
	
	public int fValueType;
	
	public boolean fIsSpecified;
	
	public boolean fIsDefined;
	
	public String fValue;

	public FeatureDTO(String fName, int fFeatureType, long fDefiningObjectID,
			long fOwningObjectID, int fValueType, boolean fIsSpecified,
			boolean fIsDefined, String fValue) {
		super();
		this.fName = fName;
		this.fFeatureType = fFeatureType;
		this.fDefiningObjectID = fDefiningObjectID;
		this.fOwningObjectID = fOwningObjectID;
		this.fValueType = fValueType;
		this.fIsSpecified = fIsSpecified;
		this.fIsDefined = fIsDefined;
		this.fValue = fValue;
	}

	
	/**
	 * Each newline in the value becomes a dot, and a value longer than 50 characters keeps 47 plus
	 * ..., so a 60-character value prints as 50 characters; a null value prints as null.
	 */
	@Override
	public String toString() {
		String v = this.fValue;
		if (v != null) {
			v = v.replaceAll("\\n", ".");
			if (v.length() > 50) {
				v = v.substring(0, 47) + "...";
			}
		}
		return this.fName + "=[" + v + "]";
	}
	
}
