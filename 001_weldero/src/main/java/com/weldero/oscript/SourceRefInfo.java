/*
 * Serializable pair of a source reference type and a file spec, where only the type string
 * weblingo is recognized.
 */
package com.weldero.oscript;

import java.io.Serializable;

public class SourceRefInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static int TYPE_UNSPECIFIED=0;
	public static int TYPE_WEBLINGO=1;
	
	private int fType;
	private String fFileSpec;
	
	public SourceRefInfo() {
		fType = TYPE_UNSPECIFIED;
		fFileSpec = null;
	}
	
	public SourceRefInfo(String type, String fileSpec) {
		fType = TYPE_UNSPECIFIED;
		fFileSpec = fileSpec;
		
		// equals is called on the literal, so a null type just leaves TYPE_UNSPECIFIED; the match
		// is case-sensitive.
		if ("weblingo".equals(type)) { 
			fType = TYPE_WEBLINGO;
		} 
	}
	
	public int getType() { 
		return fType; 
	}

	public String getFileSpec() { 
		return fFileSpec; 
	}
	
	
}
