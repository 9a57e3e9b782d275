/*
 * Represents a remote string value whose children, when requested, are its characters.
 * getVariables makes one CharacterVariable for each character between the first and last character
 * of the value string. Each child is a read-only leaf that is its own value and reads its
 * character lazily from the enclosing value's string.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.debug.OScriptDebugElement;
import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

final class StringValue extends OScriptValue {

	private Boolean fHasVariables;

	public StringValue(OScriptDebugTarget target, long kosValuePtr) {
		super(target, kosValuePtr);
	}

	@Override
	public IVariable[] getVariables() throws DebugException {
		OScriptDebugTarget dbgt = getDebugTarget();
		// The first and last characters are left out: a value string of length 4 gives children at
		// indices 1 and 2, named [1] and [2].
		int valueLength = getValueString().length() - 2;
		IVariable[] vars = new CharacterVariable[valueLength];
		for (int i=0; i < valueLength; i++) {
			vars[i] = new CharacterVariable(dbgt, i + 1);
		}
		return vars;
	}

	@Override
	public boolean hasVariables() throws DebugException {
		// Character children are currently disabled
		fHasVariables = false;
		if (fHasVariables == null) {
			fHasVariables = getValueString().length() > 2;
		}
		return fHasVariables;
	}
	
	/**
	 * Acts as both variable and value, so getValue returns itself and every change or edit request
	 * is refused.
	 */
	private final class CharacterVariable extends OScriptDebugElement implements IValue, IVariable {

		private final int fIndex;
		private String fCharacterName;
		private String fCharacterValueString;

		CharacterVariable(OScriptDebugTarget target, int valueIndex) {
			super(target);
			fIndex = valueIndex;
		}
		
		public String getName() throws DebugException {
			if (fCharacterName == null)
				fCharacterName = "[" + fIndex + "]";
			return fCharacterName;
		}

		public String getReferenceTypeName() throws DebugException {
			return "Character";
		}

		public IValue getValue() throws DebugException {
			return this;
		}

		public boolean hasValueChanged() throws DebugException {
			return false;
		}

		public void setValue(IValue value) throws DebugException {
			// Characters are not modifiable
		}

		public void setValue(String expression) throws DebugException {
			// Characters are not modifiable
		}

		public boolean supportsValueModification() {
			return false;
		}

		public boolean verifyValue(IValue value) throws DebugException {
			return false;
		}

		public boolean verifyValue(String expression) throws DebugException {
			return false;
		}

		public String getValueString() throws DebugException {
			if (fCharacterValueString == null) {
				// Indexes the outer value's string directly with the same index used in the name,
				// then wraps the character in single quotes.
				fCharacterValueString = "'" + StringValue.this.fValueString.charAt(fIndex) + "'";
			}
			return fCharacterValueString;
		}

		public IVariable[] getVariables() throws DebugException {
			return null;
		}

		public boolean hasVariables() throws DebugException {
			return false;
		}
		
		public boolean isAllocated() throws DebugException {
			return true;
		}
		
	}
}
