package com.weldero.oclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * The plug-in's bundle resolves in the workbench that runs the tests.
 */
public class BundleStartTest {

	@Test
	public void bundleResolvesInWorkbench() {
		Bundle bundle = Platform.getBundle("com.weldero.cside");
		assertEquals("com.weldero.cside", bundle.getSymbolicName());
		assertEquals(true, (bundle.getState() & (Bundle.RESOLVED | Bundle.STARTING | Bundle.ACTIVE)) != 0);
	}
}
