package com.weldero.oclipse.debug.ui.variables;

import com.weldero.hlogger.HLogger;
import com.weldero.oclipse.OclipsePlugin;
import com.weldero.oclipse.debug.OScriptDebugElement;
import com.weldero.oclipse.debug.OScriptDebugTarget;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;

/**
 * Represents a KOSValue from the OScript VM. A KOSValue's fKOSValuePtr must be freed
 * explicitly by calling freeKOSValue(); otherwise, it will be freed during garbage collection.
 * The preferable way to free it is explicitly rather than during garbage collection.
 */
public class OScriptValue extends OScriptDebugElement implements IValue {
	/**
	 * Maintain a set of KOSValue pointers that are being referenced. Not using a list
	 * to avoid having duplicate entries in set. Removing it from the set
	 * after it has been freed. Don't want to risk freeing a pointer twice.
	 */
	static Set<Long> referencedPointers = Collections.synchronizedSet(new HashSet<Long>());

	/**
	 * Filled lazily by getReferenceTypeName and then cached.
	 */
	private String fReferenceTypeName;
	
	/**
	 * Explicitly frees the underlying KOSValue. We ensure no double-frees by maintaining
	 * a set of currently referenced KOSValue pointers.
	 */	
	public void freeKOSValue () {
		synchronized (this) {
			// Setting the pointer to 0 after deleting makes a second call do nothing and keeps
			// finalize from deleting it again.
			if (fKOSValuePtr > 0) {
				// remove returns false when the pointer is not tracked. In that case the VM delete
				// is skipped and the case is only logged.
				if (! referencedPointers.remove(fKOSValuePtr)) {
					HLogger.getLogger().error("####### DOUBLE FREE FOR "+fKOSValuePtr);
				} 
				else {
					getVM().deleteValue(fKOSValuePtr);
					fKOSValuePtr = 0;
				}
			}
		}
	}
	
	protected long fKOSValuePtr;
	protected String fValueString;
	protected String fDetailString;

	public OScriptValue(OScriptDebugTarget debugTarget, long kosValuePtr) {
		super(debugTarget);
		// Every wrapped pointer is registered. A pointer that is already registered is logged but
		// still adopted.
		if (! referencedPointers.add(kosValuePtr)) {
			HLogger.getLogger().error("####### DOUBLE ADD FOR "+kosValuePtr);
		}		
		fKOSValuePtr = kosValuePtr;
	}

	/**
	 * Fallback for values never freed explicitly. It uses the same set check, so it deletes a
	 * pointer only if it is still registered.
	 */
	@Override
	protected void finalize() {
		if (fKOSValuePtr != 0) {
			if (! referencedPointers.remove(fKOSValuePtr)) {
				HLogger.getLogger().error("####### DOUBLE FREE FOR "+fKOSValuePtr);
			}
			else {
				getVM().deleteValue(fKOSValuePtr);
			}
		}
	}
	
	public final String getReferenceTypeName() throws DebugException {
		if (fReferenceTypeName == null)
			fReferenceTypeName = getVM().className(fKOSValuePtr);
		return fReferenceTypeName;
	}
	
	public String getValueString() throws DebugException {
		// Cached after the first successful call. A zero pointer yields "" with no VM call. On a
		// remote failure nothing is cached, the VM is checked for vitality, and the exception is
		// rethrown.
		if (fValueString == null) {
			try {
				if (fKOSValuePtr != 0)
					fValueString = getVM().getRemoteVM().valueToString(fKOSValuePtr);
				else
					fValueString = "";
			} catch (RemoteException e) {
				VMRegistry.getInstance().checkVitality(getProject());
				throw createDebugException(e);
			}
		}
		return fValueString;
	}

	public final boolean isAllocated() throws DebugException {
		return true;
	}

	/**
	 * Children come from the value's feature list. Each child gets its own pointer from
	 * dotValueGet, and the feature-name pointers are deleted together once names and values are
	 * read, or when a read fails. A non-list feature value or a remote failure yields no
	 * variables. The temporary features wrapper is freed before returning.
	 */
	@Override
	public IVariable[] getVariables() throws DebugException { 
		try {
			IOScriptVM vm = getVM().getRemoteVM();
			OScriptValue features = new OScriptValue(getDebugTarget(), vm.getFeatures(fKOSValuePtr));
			try {
				if (vm.type(features.fKOSValuePtr) == vm.constant_KOSValueTypeList()) {
					long[] listFeatures = vm.getListValues(features.fKOSValuePtr);
					IVariable[] variables = new IVariable[listFeatures.length];
					try {
						for (int i = 0; i < variables.length; i++) {
							String name = vm.displayString(listFeatures[i]);
							long value = vm.dotValueGet(fKOSValuePtr, listFeatures[i]);
							variables[i] = new OScriptVariable(getDebugTarget(), name, value);
						}
					} finally {
						vm.deleteValues(listFeatures);
					}
					return variables;
				}
			} finally {
				features.freeKOSValue();
			}
		} 
		catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(getProject());
			OclipsePlugin.logError("There was an error retrieving the value's features.", e);
		}
		return OScriptVariable.NO_VARIABLES;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IValue#hasVariables()
	 */
	public boolean hasVariables() throws DebugException {
		// A zero pointer has no children, so the remote call is skipped.
		if (fKOSValuePtr == 0) {
			return false;
		}
			
		try {
			IOScriptVM vm = getVM().getRemoteVM();
			OScriptValue features = new OScriptValue(getDebugTarget(), vm.getFeatures(fKOSValuePtr));
			try {
				if (vm.length(features.fKOSValuePtr) > 0)
					return true;
			} finally {
				features.freeKOSValue();
			}
		} 
		catch (RemoteException e) {
			VMRegistry.getInstance().checkVitality(getProject());			
			OclipsePlugin.logError("There was an error retrieving the value's features.", e);
		}
		return false;
	}

	public String getDetailString() throws DebugException {
		if (fDetailString == null) {
			try {
				fDetailString = getVM().getRemoteVM().displayString(fKOSValuePtr);
			} catch (RemoteException e) {
				VMRegistry.getInstance().checkVitality(getProject());			
				throw createDebugException(e);
			}
		}
		return fDetailString;
	}

}
