package com.weldero.oscript.parser;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * Immutable source span. The start column is zero-based, endCol is one past the last character,
 * and endIdx is inclusive.
 */
public class Location {
	private final int startRow;
	private final int startCol;
	private final int startIdx;
	private final int endRow;
	private final int endCol;
	private final int endIdx;

	/**
	 * Creates a location spanning the given parser context.
	 * 
	 * @param ctx
	 *            - parser context, or null for an all-zero location
	 */
	public Location(ParserRuleContext ctx) {
		// A null context yields all six fields as zero.
		if (ctx != null) {
			this.startRow = ctx.start.getLine();
			this.startCol = ctx.start.getCharPositionInLine();
			this.startIdx = ctx.start.getStartIndex();
			// Without a stop token, the span ends at the end of the start token.
			if (ctx.stop != null) {
				this.endRow = ctx.stop.getLine();
				// Token length is added so endCol is exclusive. Example: "foo" at column 4 gives
				// endCol 7.
				this.endCol = ctx.stop.getCharPositionInLine()
						+ ctx.stop.getText().length();
				// Unlike endCol, this is the index of the last character itself.
				this.endIdx = ctx.stop.getStopIndex();
			} else {
				this.endRow = ctx.start.getLine();
				this.endCol = ctx.start.getCharPositionInLine()
						+ ctx.start.getText().length();
				this.endIdx = ctx.start.getStopIndex();
			}
		} else {
			this.startRow = 0;
			this.startCol = 0;
			this.startIdx = 0;
			this.endRow = 0;
			this.endCol = 0;
			this.endIdx = 0;
		}
	}

	@Override
	public String toString() {
		// Example output: "[3:4-3:7]". Indices are omitted, though equals compares them.
		return String.format("[%d:%d-%d:%d]", this.startRow, this.startCol,
				this.endRow, this.endCol);
	}

	/**
	 * Uses the same six fields as equals, so equal locations hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + endCol;
		result = prime * result + endIdx;
		result = prime * result + endRow;
		result = prime * result + startCol;
		result = prime * result + startIdx;
		result = prime * result + startRow;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Location other = (Location) obj;
		if (endCol != other.endCol)
			return false;
		if (endIdx != other.endIdx)
			return false;
		if (endRow != other.endRow)
			return false;
		if (startCol != other.startCol)
			return false;
		if (startIdx != other.startIdx)
			return false;
		if (startRow != other.startRow)
			return false;
		return true;
	}

	/**
	 * @return the endCol
	 */
	public int getEndCol() {
		return endCol;
	}

	/**
	 * @return the endIdx
	 */
	public int getEndIdx() {
		return endIdx;
	}

	/**
	 * @return the endRow
	 */
	public int getEndRow() {
		return endRow;
	}

	/**
	 * @return the startCol
	 */
	public int getStartCol() {
		return startCol;
	}

	/**
	 * @return the startIdx
	 */
	public int getStartIdx() {
		return startIdx;
	}

	/**
	 * @return the startRow
	 */
	public int getStartRow() {
		return startRow;
	}
	
	/**
	 * Return true if the parameter offset is contained by this Location
	 * 
	 * @param offset
	 * @return true if the offset is between the start and end index
	 */
	public boolean contains(int offset) {
		// Both bounds are inclusive, so an offset equal to endIdx is contained.
		return offset >= startIdx && offset <= endIdx;
	}

}
