/*
 * Lexes a line comment followed by a two-line block comment and checks that only the block comment
 * gets a folding position.
 */
package com.weldero.oclipse.ui.editor.ast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.weldero.oscript.parser.OScriptLexer;

import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.jface.text.Position;
import org.junit.jupiter.api.Test;

public class ProjectionPositionFinderTest {

	@Test
	public void foldsBlockCommentsNotLineComments() {
		String source = "// line\n/* block\n comment */\nx = 1\n";
		CommonTokenStream tokens = new CommonTokenStream(new OScriptLexer(CharStreams.fromString(source)));
		// fill reads every token before the finder runs; the block starts at offset 8, after "//
		// line\n".
		tokens.fill();

		List<Position> positions = new ProjectionPositionFinder().findMultiLineCommentPositions(tokens);

		assertEquals(1, positions.size());
		assertEquals(source.indexOf("/*"), positions.get(0).getOffset());
	}
}
