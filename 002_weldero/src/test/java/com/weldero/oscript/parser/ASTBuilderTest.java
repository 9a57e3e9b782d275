package com.weldero.oscript.parser;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.weldero.oscript.parser.AST.FeatureDefinition;
import com.weldero.oscript.parser.AST.ObjectDefn;

import org.junit.jupiter.api.Test;

class ASTBuilderTest {

	@Test
	void anUnparsableDateDoesNotTakeThePreviousExpression() throws Exception {
		ObjectDefn obj = (ObjectDefn) Parsed.file("package p\npublic object O\n\tpublic Integer fA = 1\n"
				+ "\tpublic Date fD = 2020-13-01T00:00:00\nend\n").ast;
		assertNull(((FeatureDefinition) obj.getFeatures().get(1)).getDefaultValue());
	}
}
