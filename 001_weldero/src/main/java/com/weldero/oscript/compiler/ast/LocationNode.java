package com.weldero.oscript.compiler.ast;

import java.io.IOException;
import java.io.Reader;

/**
 * A position in the parsed source. Row and col are 1-based.
 */
public class LocationNode extends AbstractParseTreeNode {
  private int row;
  private int col;

  public int getRow() {
    return row;
  }
  public void setRow(int row) {
    this.row = row;
  }
  public int getCol() {
    return col;
  }
  public void setCol(int col) {
    this.col = col;
  }

  /**
   * The 0-based character offset of this position in the text read from reader, which must be the
   * parsed source. Only '\n' ends a line. Example: row 2, col 3 in "ab\ncde" gives 5.
   */
  public int getCharacterOffset(Reader reader) throws IOException {
    int offset = 0;
    for (int line = 1, c; line < row && (c = reader.read()) != -1; offset++) {
      if (c == '\n')
        line++;
    }
    return offset + col - 1;
  }
}
