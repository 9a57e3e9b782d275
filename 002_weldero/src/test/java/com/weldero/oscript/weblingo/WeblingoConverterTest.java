/*
 * Converts a weblingo page in which plain HTML lines come before a ;;webscript block, and checks
 * that the conversion reports no errors and that the output ends with the block's closing end.
 */
package com.weldero.oscript.weblingo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class WeblingoConverterTest {

	@Test
	void anExplicitWebscriptAfterPlainLinesClosesAtItsEnd() throws Exception {
		List<String> errors = new ArrayList<String>();
		WeblingoConverter converter = new WeblingoConverter.Builder()
				.setErrorReporter((severity, line, offset, message) -> errors.add(message)).build();
		String out = converter.convert("<p>hi</p>\n;;webscript foo()\n<b>x</b>\n;;end\n", null);
		assertEquals(List.of(), errors);
		assertTrue(out.endsWith("\nend"), out);
	}
}
