/*
 * Checks that evaluating a list whose head is null rather than a symbol throws EvalException, not
 * some other exception.
 */
package com.weldero.wizard;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SListTest {

	@Test
	void aListWithoutHeadSymbolFailsAsEvalException() {
		SList list = new SList(Arrays.asList(null, new SInteger(1)));
		assertThrows(EvalException.class, () -> list.evaluate(new TestEnvironment()));
	}
}
