/*
 * Checks how TagFactory splits a tag line into type, name and description, with a bracketed name
 * counted as optional.
 */
package com.weldero.oscript.documentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.oscript.documentation.tags.Param;

import org.junit.jupiter.api.Test;

class TagFactoryTest {

	@Test
	void bracketedNamesAreOptionalAndKeepTheirLastCharacter() {
		Param param = (Param) TagFactory.newTag("@param {Integer} [count] how many");
		assertTrue(param.isOptional());
		assertEquals("count", param.getName());
		assertEquals("Integer", param.getType());
		assertEquals("how many", param.getDesc());
		// This second tag has no braces around its type and uses another tag name, yet the
		// bracketed name still comes out whole as name.
		assertEquals("name", ((Param) TagFactory.newTag("@returnFeature String [name] the name")).getName());
	}
}
