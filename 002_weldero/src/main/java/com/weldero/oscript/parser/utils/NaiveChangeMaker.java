package com.weldero.oscript.parser.utils;

/**
 * ChangeMaker class which requires the entire file to rebuild the source
 */
public class NaiveChangeMaker implements ChangeMaker {
	private String contents;

	public NaiveChangeMaker(String contents) {
		this.contents = contents;
	}

	@Override
	public String getContents() {
		return this.contents;
	}

	/**
	 * The range is inclusive of to: for "abcdef", makeChange(1, 3, "X") gives "aXef".
	 */
	@Override
	public void makeChange(int from, int to, String newText) {
		contents = contents.substring( 0, from ) + newText
				+ contents.substring( to + 1, contents.length() );
	}
}
