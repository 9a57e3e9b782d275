/*
 * Callback contract through which listeners hear that a unit test run started, failed, or finished
 * with results.
 */
package com.weldero.cside.util.unittest;

import com.weldero.oclipse.model.oscript.IOSpaceObject;

import java.util.List;

public interface IUnitTestListener {
    public void testsComplete(List<UnitTestResult> results);

    public void testsFailed(IOSpaceObject element, List<String> testNames);

    public void testsCommenced(IOSpaceObject element, List<String> testNames);
}
