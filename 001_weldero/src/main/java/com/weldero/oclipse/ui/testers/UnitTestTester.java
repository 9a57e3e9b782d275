/*
 * Property tester for "isUnitTest": wraps an IOScriptElement receiver in a new UnitTestRunner and
 * returns its isValidSelection result. Any other receiver or property gives false.
 */
package com.weldero.oclipse.ui.testers;

import com.weldero.cside.util.unittest.UnitTestRunner;
import com.weldero.oclipse.model.oscript.IOScriptElement;

import org.eclipse.core.expressions.PropertyTester;

public class UnitTestTester extends PropertyTester {

    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
	if (receiver instanceof IOScriptElement && "isUnitTest".equals(property)) {
	    UnitTestRunner unitTestRunner = new UnitTestRunner((IOScriptElement) receiver);
	    return unitTestRunner.isValidSelection();
	}
	return false;
    }

}
