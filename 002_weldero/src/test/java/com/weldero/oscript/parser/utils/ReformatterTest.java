/*
 * Parses small OScript sources with Parsed, runs a Reformatter over the tree and compares the
 * whole text it produces. The reformat helper fixes the line separator to "\n" and the width to
 * 120 for every case.
 */
package com.weldero.oscript.parser.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oscript.parser.Parsed;

import org.junit.jupiter.api.Test;

class ReformatterTest {

	/**
	 * The Reformatter builds its text while it visits the AST, so getText is read only after
	 * accept returns.
	 */
	private static String reformat(Parsed p) {
		Reformatter reformatter = new Reformatter(p.tokens, "\n", 120);
		p.ast.accept(reformatter);
		return reformatter.getText();
	}

	@Test
	void reformatsAnObjectFile() throws Exception {
		Parsed p = Parsed.file("package p\npublic object O\npublic Integer fCount=1\nfunction Integer Add(Integer a)\n"
				+ "Integer total=a+.fCount\ntotal+=1\nreturn total\nend\nend\n");
		// Expected layout: blank lines after statements, tab-aligned declaration columns and a
		// space inside each pair of call parentheses.
		assertEquals("package p\n\npublic object O\n\n\tpublic\t\tInteger\tfCount = 1\n\n"
				+ "\tfunction Integer Add( Integer a )\n\n\t\tInteger\t\ttotal\t\t = a + .fCount\n\n\n"
				+ "\t\ttotal += 1\n\n\t\treturn total\n\n\tend\n\n\nend\n\n", reformat(p));
	}

	@Test
	void assignmentKeepsTheCommentsOfItsRightHandSide() throws Exception {
		Parsed p = Parsed.parse("x += a + /* c */ b\ny = 1\n", ParserTools.parseScriptBody);
		assertEquals("x += a + /* c */ b\ny = 1\n", reformat(p));
	}

	@Test
	void aWebAddressInAStringIsNotTakenForAComment() throws Exception {
		Parsed p = Parsed.parse("s = 'http://x' + y + // c\n\tz\n", ParserTools.parseScriptBody);
		assertEquals("s = 'http://x' + \n\ty + // c\n\tz\n", reformat(p));
	}

	@Test
	void paddingFillsWhatTabsLeaveWithOneSpaceEach() {
		// A width of 6 gives one tab and two spaces, so a tab here counts as 4 columns.
		assertEquals("\t  ", Reformatter.padding(6));
	}
}
