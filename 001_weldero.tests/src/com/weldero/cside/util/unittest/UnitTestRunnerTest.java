/*
 * Follows unit-test results from an OSpace object to an IUnitTestListener. A sample server starts,
 * and a test object inheriting UNITTEST::UnitTest is created in its model with a prepared
 * fTestResults value. UnitTestRunner runs that object, and the listener registered with
 * UnitTestNotifier collects what testsComplete delivers.
 */
package com.weldero.cside.util.unittest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.model.oscript.IOScriptServer;
import com.weldero.oclipse.model.oscript.IOSpaceObject;
import com.weldero.oclipse.model.oscript.OScriptModelManager;
import com.weldero.oclipse.model.oscript.ObjectName;
import com.weldero.oclipse.model.oscript.impl.OScriptElementFactory;
import com.weldero.oclipse.model.oscript.impl.OSpaceObject;
import com.weldero.oclipse.ui.wizard.project.SampleServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class UnitTestRunnerTest {

	/**
	 * A test object inheriting UNITTEST::UnitTest of the stand-in home, run on the engine stand-in.
	 * It runs no OScript, so fTestResults holds what a run of "0 Test" leaves there.
	 */
	@Test
	public void resultsOfTheTestObjectReachTheListener() throws Exception {
		SampleServer sample = new SampleServer("unittests");
		List<UnitTestResult> results = new ArrayList<UnitTestResult>();
		// Only testsComplete records anything. The test waits with waitFor for the list to fill
		// rather than expecting the results when run returns.
		IUnitTestListener listener = new IUnitTestListener() {
			public void testsComplete(List<UnitTestResult> completed) {
				results.addAll(completed);
			}

			public void testsFailed(IOSpaceObject element, List<String> testNames) {
			}

			public void testsCommenced(IOSpaceObject element, List<String> testNames) {
			}
		};
		try {
			sample.start();
			OScriptElementFactory factory = OScriptElementFactory.getInstance();
			IOScriptServer server = OScriptModelManager.getOScriptServer(sample.server);
			// The new object is named MyTest, and its parent is the server's UNITTEST::UnitTest
			// object.
			OSpaceObject test = factory.createOSpaceObject(server.getOSpaceObject(new ObjectName("UNITTEST::UnitTest")), "MyTest");
			// An OScript assoc literal: a root with an empty errMsg and two children. Close was
			// executed and ok in 97 microseconds, and Helper was not executed.
			factory.createFeature(test, "fTestResults", "A<1,?,'attributes'=A<1,?,'errMsg'=''>,'children'={"
					+ "A<1,?,'attributes'=A<1,?,'ideName'='Close','executed'=true,'ok'=true,'microseconds'=97>>,"
					+ "A<1,?,'attributes'=A<1,?,'ideName'='Helper','executed'=false>>}>");
			UnitTestNotifier.getInstance().addListener(listener);

			new UnitTestRunner(server.getOSpaceObject(test.getID())).run();
			SampleServer.waitFor(() -> !results.isEmpty());

			// Only the executed child, Close, becomes a result, and Helper, with executed false,
			// is left out.
			assertEquals(1, results.size());
			assertEquals("Close", results.get(0).ideName());
			assertTrue(results.get(0).passed());
			// 97 microseconds give 0.097, three decimals. String.format uses the default locale,
			// so the expected text carries the same decimal sign as a runner formatting the same
			// way.
			assertEquals(String.format("%.3f", 0.097), results.get(0).duration());
		} finally {
			// The notifier is shared through getInstance, so the listener is removed even when an
			// assertion fails.
			UnitTestNotifier.getInstance().removeListener(listener);
			sample.close();
		}
	}
}
