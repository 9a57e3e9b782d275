/*
 * Loads the builtin class data from the plug-in's config/packages folder, requiring a description
 * on every class and class method, then parses one class by hand to see that texts do not carry
 * from one entry to the next.
 */
package com.weldero.oclipse.model.language;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oclipse.OclipsePlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The builtin class data loads from the bundle, as OScriptLanguage loads it, and each entry
 * keeps its own texts.
 */
public class XMLDataLoaderTest {

	@Test
	public void loadsBundledClasses() throws Exception {
		XMLDataLoader loader = new XMLDataLoader(new URL(OclipsePlugin.getLocation(), "config/packages"), null);
		List<String> names = new ArrayList<>();
		for (BuiltinClass builtin : loader.getClasses()) {
			names.add(builtin.getName());
			assertNotNull(builtin.getDescription(), builtin.getName());
			for (ClassMethod method : builtin.getClassMethods()) {
				assertNotNull(method.getDescription(), builtin.getName() + "." + method.getName());
			}
		}
		// The names must include these eight classes; others may be present as well.
		assertTrue(names.containsAll(List.of("Core", "String", "List", "Assoc", "Integer", "Real", "Date", "Boolean")),
				names.toString());
	}

	@Test
	public void entriesKeepTheirOwnTexts() throws Exception {
		XMLDataLoader.XMLClassParser parser = new XMLDataLoader.XMLClassParser();
		// Method A has every text and B none; attribute X has a short text and Y only a
		// description.
		parser.parse("<class name='C'><classmethods>"
				+ "<method name='A'><short>a</short><description>A text</description><return type='Integer'/></method>"
				+ "<method name='B'/></classmethods><classattributes>"
				+ "<attribute name='X'><short>x</short><description>X text</description></attribute>"
				+ "<attribute name='Y'><description>Y text</description></attribute></classattributes></class>");
		BuiltinClass builtin = parser.getClassDefinition();
		ClassMethod b = builtin.getClassMethod("B");
		// B follows A in the XML yet gets none of A's description, short text or return type.
		assertNull(b.getDescription());
		assertNull(b.getShortDesc());
		assertNull(b.getReturnType());
		// Index 1 is Y, the second attribute; having no short element, its short description is
		// taken from its description.
		assertEquals("Y text", builtin.getClassAttributes().get(1).getShortDescription());
	}
}
