/*
 * Checks the feature nodes Jackson maps from a hand-written JSON parse tree that describes SOURCE.
 * parse() maps a fresh tree on each call. The tests look features up by name and compare their
 * locations with offsets in SOURCE.
 */
package com.weldero.oscript.compiler.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

/**
 * Features read from the JSON tree the VM's parseObject returns, mapped as VMBasedParser maps it.
 */
public class FeatureNodeTest {

	/**
	 * Rows and columns in JSON are 1-based with an exclusive end, and the leading tab counts as
	 * one column.
	 */
	private static final String SOURCE = "package demo\n\npublic object Demo\n\n\toverride Integer fCount = 12\n\n"
			+ "\tscript Run\n\t\techo(.fCount)\n\tendscript\n\nend\n";

	private static final String JSON = "{\"package\":\"demo\",\"object\":{\"name\":\"Demo\",\"features\":["
			+ "{\"name\":\"fCount\",\"type\":\"Integer\","
			+ "\"value\":{\"location\":{\"start\":{\"row\":5,\"col\":28},\"end\":{\"row\":5,\"col\":30}}},"
			+ "\"location\":{\"start\":{\"row\":5,\"col\":2},\"end\":{\"row\":5,\"col\":30}}},"
			+ "{\"name\":\"Run\",\"type\":\"Script\","
			+ "\"location\":{\"start\":{\"row\":7,\"col\":2},\"end\":{\"row\":9,\"col\":11}}}]}}";

	/**
	 * Jackson maps the JSON to an OScriptParseTree, and getObject gives the "Demo" object node.
	 */
	private static ObjectNode parse() throws IOException {
		return new ObjectMapper().readValue(JSON, OScriptParseTree.class).getObject();
	}

	@Test
	public void featureIsFoundByNameIgnoringCase() throws IOException {
		FeatureNode run = parse().getFeatureByName("RUN");
		assertEquals("Script", run.getType());
		assertEquals(7, run.getLocation().getStart().getRow());
		// Column 28: the tab is column 1, and "override Integer fCount = " fills columns 2 to 27,
		// so the '1' of "12" sits at 28.
		assertEquals(28, parse().getFeatureByName("fcount").getValue().getLocation().getStart().getCol());
		assertNull(parse().getFeatureByName("Other"));
	}

	@Test
	public void locationGivesCharacterOffsetInSource() throws IOException {
		LocationRangeNode count = parse().getFeatureByName("fCount").getLocation();
		// Row 5, column 2 becomes the 0-based offset of "override" in SOURCE.
		assertEquals(SOURCE.indexOf("override"), count.getStart().getCharacterOffset(new StringReader(SOURCE)));
		// The end, row 5 column 30, lies just past "12", so its offset is indexOf("12") + 2.
		assertEquals(SOURCE.indexOf("12") + 2, count.getEnd().getCharacterOffset(new StringReader(SOURCE)));
	}
}
