/*
 * Checks that every action label key built from a prefix, such as Editor.ShiftLeft.label, is
 * present and non-empty in the bundle, and that a message field holds its English text.
 */
package com.weldero.oclipse.ui.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * OScriptEditorMessages loads its fields and the bundle whose keys the editor actions build from
 * their prefixes.
 */
public class OScriptEditorMessagesTest {

	@Test
	public void loadsFieldsAndConstructedKeys() {
		ResourceBundle bundle = OScriptEditorMessages.getBundleForConstructedKeys();
		for (String prefix : new String[] { "ContentAssist", "GotoMatchingBracket", "GotoMatchingKeyword",
				"ToggleComment", "ContentFormat", "ShiftLeft", "ShiftRight" }) {
			// A missing key makes getString throw rather than return empty, and the prefix becomes
			// the failure message.
			assertFalse(bundle.getString("Editor." + prefix + ".label").isEmpty(), prefix);
		}
		assertEquals("Go to Matching Keyword", OScriptEditorMessages.Editor_GotoMatchingKeyword_label);
	}
}
