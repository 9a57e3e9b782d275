/*
 * Lists the scripting language's reserved words as lower-case strings in one shared public array,
 * for code that needs to recognise or avoid them.
 */
package com.weldero.oscript.parser.utils;

public class ParserUtils {
	public static final String[] KEYWORDS = new String[] { 
			"function", "end", "return",
			"if", "then", "elseif", "else",
			"while", "do", "repeat", "until",
			"for", "in", "to", "downto", "by",
			"break", "breakif", "continue", "continueif",
			"switch", "default", "case", "goto",
			"or", "and", "eq", "ne", "le", "ge", "lt", "gt", "not", 
			"nodebug", "public", "private", "inherits", "package", 
			"using", "override", "strict", "script", "endscript",
			"const"
		};

}
