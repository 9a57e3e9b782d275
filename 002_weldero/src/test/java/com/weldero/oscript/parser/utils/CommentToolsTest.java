/*
 * Checks CommentTools.getContents on one doc comment: the closing line is dropped and the inner
 * line loses its star.
 */
package com.weldero.oscript.parser.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommentToolsTest {

	@Test
	void closingLineIsDroppedAndTheLineBeforeKept() {
		assertEquals("/** First\n second", CommentTools.getContents("/** First\n * second\n */"));
	}
}
