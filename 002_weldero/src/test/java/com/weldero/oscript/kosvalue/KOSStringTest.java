/*
 * Checks that KOSString prints in single quotes, with an inner single quote escaped by a
 * backslash.
 */
package com.weldero.oscript.kosvalue;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KOSStringTest {

	@Test
	void innerQuotesAreEscapedTheWayConcreteTypeLibraryUnescapes() {
		assertEquals("'it\\'s'", new KOSString("it's").toString());
	}
}
