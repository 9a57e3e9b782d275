/*
 * Wraps a pointer to a value held by the server's OScript VM and asks the VM, through the owning
 * server, for the value's text, type and display form. Construction registers the pointer with the
 * server. Finalization unregisters it and deletes the VM value only when unregistering succeeds,
 * so two wrappers of the same pointer delete the value once, whichever is finalized first.
 */
package com.weldero.oclipse.model.oscript.impl;

import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOScriptValue;
import com.weldero.oclipse.model.oscript.IOScriptVariable;
import com.weldero.oclipse.model.oscript.ValueType;
import com.weldero.oclipse.vm.VMRegistry;
import com.weldero.oscript.IOScriptVM;

import java.rmi.RemoteException;
import java.util.List;

/**
 * This class represents basic OScript type (scalar, oscript object, objectid..).
 */
public class OScriptValue implements IOScriptValue {
	
		private long fKOSValuePtr;
		
		protected OScriptServer server;
		
		public OScriptValue(OScriptServer server, long kosValuePtr) {
			this.server = server;
			this.fKOSValuePtr = kosValuePtr;
			// The result of registration is ignored, so a duplicate pointer still produces a
			// working wrapper.
			server.registerKosValue(kosValuePtr);
		}
		
		@Override
		public List<IOScriptVariable> getChildren() {
			return null;
		}

	
		@Override
		public boolean hasChildren() {
			return false;
		}

		@Override
		public String toString() {
			String stringValue = null;
			
			try {
				stringValue = this.server.getVM().displayString(getValuePtr());
			}
			catch (RemoteException e) {
				// On a remote failure the VM's vitality is checked and null is returned instead of
				// text.
				VMRegistry.getInstance().checkVitality(this.server.getEclipseProject());
			}

			return stringValue;
		}

		protected IOScriptVM getVM() {
			return this.server.getVM();		
		}

		@Override
		public IOScriptServer getOScriptServer() {
			return this.server;
		}

		protected long getValuePtr() {
			return fKOSValuePtr;
		}
		
		@Override
		protected void finalize() {
		  try
      {
		    if (this.server.unregisterKosValue(this.getValuePtr()))
		    {
	        getVM().deleteValues(new long[] { this.getValuePtr() });
		    }
      }
      catch (RemoteException e)
      {
        VMRegistry.getInstance().checkVitality(this.server.getEclipseProject());
      }
		}

    @Override
    public ValueType getValueType()
    {
			int typeID;
			try {
				typeID = getVM().type(this.fKOSValuePtr);
			} catch (RemoteException e) {
				e.printStackTrace();
				VMRegistry.getInstance().checkVitality(this.server.getEclipseProject());
				// After the vitality check, a remote failure becomes an Error, unlike toString,
				// which returns null.
				throw new Error(e);
			}
			ValueType type = ValueType.valueOf(typeID);
			return type;
		}

		@Override
		public String getValueString() {
			String value;
			try {
				value = getVM().valueToString(this.fKOSValuePtr);

				return value;
			} catch (RemoteException e) {
				VMRegistry.getInstance().checkVitality(this.server.getEclipseProject());
				e.printStackTrace();
				throw new Error(e);
			}
		}
}
