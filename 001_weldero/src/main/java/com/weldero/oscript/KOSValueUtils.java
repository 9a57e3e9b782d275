/*
 * Builds VM value handles through IOScriptVM.stringToValue from OSpace objects or Java strings.
 */
package com.weldero.oscript;

import com.weldero.oclipse.model.oscript.IOSpaceObject;

import java.rmi.RemoteException;

public class KOSValueUtils {
	
	public static long getKOSValue(IOScriptVM vm, IOSpaceObject object) throws RemoteException {
		return vm.stringToValue(object.getID().toString());
	}

	/**
	 * For example, it's is sent as 'it''s', so the quote inside cannot end the literal.
	 */
	public static long getKOSValue(IOScriptVM vm, String string) throws RemoteException {
		// Must double single quotes so '' means '
		return vm.stringToValue(String.format("'%s'", string.replace("'", "''")));
	}
}
