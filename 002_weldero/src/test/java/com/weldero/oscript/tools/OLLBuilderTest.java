/*
 * Runs OLLBuilder.main on the bundled ollsample folder and reads the oll it writes back with
 * ConcreteTypeLibrary, checking a feature's type, a script and a feature inherited from the parent
 * object.
 */
package com.weldero.oscript.tools;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oscript.tools.types.KOSTypeObjRefInstance;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class OLLBuilderTest {

	@Test
	void buildsAnOllFromSourcesThatConcreteTypeLibraryReadsBack() throws Exception {
		// OLLBuilder writes /tmp/<build folder name>.oll
		File oll = new File("/tmp", "ollsample.oll");
		// The file is deleted here and again in the finally block, so a file left by an earlier
		// run cannot make the test pass.
		oll.delete();
		File sample = new File(getClass().getResource("/oll-sample/ollsample").toURI());
		try {
			OLLBuilder.main(new String[] { sample.getPath() });
			KOSTypeObjRefInstance child = new ConcreteTypeLibrary(List.of(oll)).getModel("ollsample::Child");
			assertSame(TypeFactory.Integer(), child.getFeatureType("fCount"));
			assertTrue(child.hasFeature("Count"));
			assertTrue(child.hasFeature("Greet"), "inherited from the parent stored in the OLL");
		} finally {
			oll.delete();
		}
	}
}
