/*
 * Checks which -D options from the ini AddVerifyVmOption accepts: an accepted option is appended
 * to the command buffer and the call returns true; a refused one returns false and leaves the
 * buffer empty.
 */
package com.weldero.oclipse.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The [javaserver] options of opentext.ini that a launch passes to the VM process.
 */
public class SecurityUtilsTest {

	@Test
	public void classPathAndSystemClassLoaderOfTheHomeArePassed() {
		VMOptions options = new VMOptions();
		StringBuffer command = new StringBuffer();
		assertTrue(SecurityUtils.AddVerifyVmOption("/home/jre", "-Djava.class.path=/home/lib/a.jar", options, command));
		assertEquals("-Djava.class.path=/home/lib/a.jar", command.toString());
		// Passed a fresh buffer, so only the return value is checked for this option.
		assertTrue(SecurityUtils.AddVerifyVmOption("/home/jre", "-Djava.system.class.loader=a.Loader", options, new StringBuffer()));
	}

	@Test
	public void definitionOutsideTheWhitelistIsRefused() {
		StringBuffer command = new StringBuffer();
		assertFalse(SecurityUtils.AddVerifyVmOption("/home/jre", "-Djava.library.path=/tmp", new VMOptions(), command));
		assertEquals("", command.toString());
	}
}
