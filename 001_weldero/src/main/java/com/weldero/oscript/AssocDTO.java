/*
 * Carries a VM assoc across RMI as a serializable list. Each entry pairs a key handle and its
 * display text with a value handle.
 */
package com.weldero.oscript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssocDTO implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * This is an inner, non-static class, so each entry holds a reference to its enclosing
	 * AssocDTO and is serialized together with it.
	 */
	public class AssocEntry implements Serializable {
		
		private static final long serialVersionUID = 1L;

		public long fKeyPtr;
		public String fKeyDisplayString;
		public long fValuePtr;
		
		public AssocEntry(long keyPtr, String keyString,
				long valuePtr) {
			fKeyPtr = keyPtr;
			fKeyDisplayString = keyString;
			fValuePtr = valuePtr;
		}
	};
	
	public List<AssocEntry> fEntries = new ArrayList<AssocEntry>();
	
	public void add(long keyPtr, String keyDisplayString,
			long valuePtr) {
		fEntries.add(new AssocEntry(keyPtr, keyDisplayString, valuePtr));
	}
}
