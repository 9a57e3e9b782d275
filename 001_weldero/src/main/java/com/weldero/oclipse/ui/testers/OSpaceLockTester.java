package com.weldero.oclipse.ui.testers;

import com.weldero.oclipse.model.oscript.IOSpace;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Tester for determining whether a ospace is "locked down".
 */
public class OSpaceLockTester extends PropertyTester {

    /**
     * Reports the OSpace read-only flag as "locked". Any other receiver or property is treated as
     * locked.
     */
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
	if (receiver instanceof IOSpace && "isLocked".equals(property)) {
	    final IOSpace theSpace = (IOSpace) receiver;

	    return theSpace.isReadOnly();
	} else {
	    // Should not hit
	    return true;
	}
    }
}
