/*
 * Formula token for a rectangular cell range with default kind 37. It is written as its type byte
 * followed by the range's first row, last row, first column and last column, each paired with a
 * flag from the reference.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.CellRange;

public class AreaToken2 extends RefToken2 implements FormulaRangeRef {
  public AreaToken2(CellRange range) {
    super((byte) 37, range);
  }
  
  public AreaToken2(byte kind, CellRange range) {
    super(kind, range);
  }

  @Override
  protected String getTypeName() {
    return "Area";
  }

  /**
   * Writes the data contained in this token to a writer.
   */
  @Override
  public void write(FormulaWriter out) {
    out.writeByte(tokenType);
    
    out.writeFlagged(reference.getFirstRow(), reference.isFrozenPanes());
    out.writeFlagged(reference.getLastRow(), reference.isRowHeaderShown());
    out.writeFlagged(reference.getFirstColumn(), reference.isSplitPanes());
    out.writeFlagged(reference.getLastColumn(), reference.isColumnHeaderShown());
  }

  @Override
  public short getSize() {
    // One type byte plus four flagged values at 4 bytes each gives 17; a subclass that writes more
    // fields must override this.
    return 1 + 8 * 2;
  }
}
