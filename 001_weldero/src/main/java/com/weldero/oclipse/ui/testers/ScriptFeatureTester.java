/*
 * Property tester for "isScriptFeature" on parsed AST features. A Script always qualifies, and a
 * Function qualifies only when its parent is an ObjectDefn. Any other Feature subtype yields
 * false.
 */
package com.weldero.oclipse.ui.testers;

import com.weldero.oscript.parser.AST.Feature;
import com.weldero.oscript.parser.AST.Function;
import com.weldero.oscript.parser.AST.ObjectDefn;
import com.weldero.oscript.parser.AST.Script;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.runtime.Assert;

/*
 *  Tester for determining whether a feature is a script feature
 */
public class ScriptFeatureTester extends PropertyTester {
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
	// Any other receiver or property reaches Assert.isTrue(false), which throws an
	// AssertionFailedException instead of returning.
	if (receiver instanceof Feature && "isScriptFeature".equals(property)) {
	    final Feature feature = (Feature) receiver;

	    if (feature instanceof Script) {
		return true;
	    } else if (feature instanceof Function) {
		final Object parent = feature.getParent();

		if (parent instanceof ObjectDefn) {
		    return true;
		}
		return false;
	    }
	} else {
	    // Should not hit
	    Assert.isTrue(false);
	}

	return false;
    }
}
