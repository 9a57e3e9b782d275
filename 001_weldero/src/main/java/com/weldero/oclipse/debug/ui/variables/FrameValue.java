/*
 * Supplies the children of a Frame value: a synthetic <Parents> node first, then one variable per
 * frame slot. loadVariables builds them once, cached by ContainerValue, from parent and slot
 * tables read from the VM, where each row pairs a name with a value pointer. The parents node acts
 * as its own value and lists one variable per parent.
 */
package com.weldero.oclipse.debug.ui.variables;

import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.DebugVMWrapper;
import com.weldero.oclipse.debug.OScriptDebugElement;
import com.weldero.oclipse.debug.OScriptDebugTarget;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

final class FrameValue extends ContainerValue {

	public FrameValue(OScriptDebugTarget target, OScriptVariable variable, long valuePtr) {
		super(target, valuePtr, variable);
	}

	@Override
	protected IVariable[] loadVariables() {
		// A zero pointer means there is nothing to ask the VM for, so no children are built.
		if (fKOSValuePtr == 0) //no value to retrieve variables for... empty frame
			return OScriptVariable.NO_VARIABLES;
		OScriptDebugTarget target = getDebugTarget();

		// Frame parents and slots are read while holding the VM lock
		IVariable[] vars;
		DebugVMWrapper vm = getVM();
		synchronized (vm) {
			Object[][] parents = getVM().getFrameParents(fKOSValuePtr);
			Object[][] slots = getVM().getFrameSlots(fKOSValuePtr);
			// If either table is missing, the whole frame shows no children, not a partial list.
			if (parents != null && slots != null){
				// Index 0 is reserved for the parents node, so slot i goes to i + 1; e.g. three
				// slots give an array of four.
				vars = new IVariable[slots.length + 1];
				vars[0] = new ParentsVariable(target, parents);
				for (int i = 0; i < slots.length; i++) {
					// Each slot row is {name as String, value pointer as Long}.
					vars[i + 1] = new OScriptVariable(target, (String)slots[i][0], (Long)slots[i][1]);
				}
			} else {
				OclipsePlugin.logError("Error getting Frame parents and/or slots"); //$NON-NLS-1$
				vars = OScriptVariable.NO_VARIABLES;
			}
		}

		return vars;
    }

	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValue#hasVariables()
	 */
	@Override
	public boolean hasVariables() throws DebugException {
		// The FrameValue node always shows because it holds the parents node
		return true;
	}

	/**
	 * Serves as both the variable and its value, so the parents appear directly under this one
	 * node.
	 */
	private final class ParentsVariable extends OScriptDebugElement implements IValue, IVariable {

		private static final String PARENTS_REFERNCE_TYPE_NAME = "Frame Parents";

		private final String fParentsValueString;
		private final IVariable[] fParentsVariables;
		private final boolean fParentsHasVariables;

		/**
		 * @param target
		 * @param parents
		 */
		ParentsVariable(OScriptDebugTarget target, Object[][] parents) {
			super(target);
			// A frame with no parents still gets the node, but it reports no children.
			fParentsHasVariables = parents.length > 0;
			// The hex id comes from getVM().instance on the frame pointer only when parents exist;
			// e.g. an instance of 255 reads "Frame Parents (0xff)", and no parents reads "Frame
			// Parents (0x0)".
			fParentsValueString = "Frame Parents (0x" + ((fParentsHasVariables) ? Long.toHexString(getVM().instance(FrameValue.this.fKOSValuePtr)) : "0") + ")";
			fParentsVariables = new IVariable[parents.length];
			for(int idx = 0; idx < parents.length; ++idx) {
				String pName = (String) parents[idx][0];
				// Unnamed parents get a placeholder so the row is not blank.
				if(pName.length() == 0) {
					pName = "<No Name>";
				}
				fParentsVariables[idx] = new OScriptVariable(getDebugTarget(), pName, (Long) parents[idx][1]);
			}
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IDebugElement#getName()
		 */
		@Override
		public String getName() throws DebugException {
			return "<Parents>";
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IVariable#getValue()
		 */
		@Override
		public IValue getValue() throws DebugException {
			// Returns itself, so the value-side methods below decide what the node shows.
			return this;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IVariable#hasValueChanged()
		 */
		@Override
		public boolean hasValueChanged() throws DebugException {
			return false;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IVariable#setValue(org.eclipse.debug.core.model.IValue)
		 */
		@Override
		public void setValue(IValue value) throws DebugException {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IVariable#setValue(java.lang.String)
		 */
		@Override
		public void setValue(String expression) throws DebugException {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IVariable#supportsValueModification()
		 */
		@Override
		public boolean supportsValueModification() {
			// The node is read-only: both verifyValue methods reject every value and both setValue
			// methods do nothing.
			return false;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IVariable#verifyValue(org.eclipse.debug.core.model.IValue)
		 */
		@Override
		public boolean verifyValue(IValue value) throws DebugException {
			return false;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IVariable#verifyValue(java.lang.String)
		 */
		@Override
		public boolean verifyValue(String expression) throws DebugException {
			return false;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IValue#getReferenceTypeName()
		 */
		@Override
		public String getReferenceTypeName() throws DebugException {
			return PARENTS_REFERNCE_TYPE_NAME;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IValue#getValueString()
		 */
		@Override
		public String getValueString() throws DebugException {
			return fParentsValueString;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IValue#getVariables()
		 */
		@Override
		public IVariable[] getVariables() throws DebugException {
			return fParentsVariables;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IValue#hasVariables()
		 */
		@Override
		public boolean hasVariables() throws DebugException {
			return fParentsHasVariables;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.debug.core.model.IValue#isAllocated()
		 */
		@Override
		public boolean isAllocated() throws DebugException {
			// Reported as allocated at all times; it wraps tables already read rather than a VM
			// value of its own.
			return true;
		}

	}
}
