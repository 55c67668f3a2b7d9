/*
 * Represents a sheet-qualified rectangular range as a formula token, with default kind 59. It
 * serializes as a type byte, a sheet short and four flagged row and column values. Through
 * SheetIndexed it exposes that sheet value, which SharedFormulaCollector reads while walking a
 * tree.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.AreaReference;

public class Area3DToken extends AreaToken2 implements FormulaRangeRef, SheetIndexed {
  public Area3DToken(AreaReference range) {
    super((byte) 59, range);
  }
  
  public Area3DToken(byte kind, AreaReference range) {
    super(kind, range);
  }

  @Override
  protected String getTypeName() {
    return "Area3D";
  }

  public AreaReference getRef() {
    return (AreaReference) reference;
  }

  /**
   * Writes the data contained in this token to a writer.
   */
  @Override
  public void write(FormulaWriter out) {
    out.writeByte(tokenType);
    
    AreaReference a = getRef();
    // The sheet value is written right after the type byte and before the four flagged bounds,
    // matching the layout that getSize counts.
    out.writeShort(a.getColumn());
   
    out.writeFlagged(a.getFirstRow(), a.isFrozenPanes());
    out.writeFlagged(a.getLastRow(), a.isRowHeaderShown());
    out.writeFlagged(a.getFirstColumn(), a.isSplitPanes());
    out.writeFlagged(a.getLastColumn(), a.isColumnHeaderShown());
  }

  @Override
  public short getSize() {
    // 19 = 1 type byte + 2 for the sheet short + 16 for four flagged values, the same 4 bytes each
    // that AreaToken2 counts.
    return 19;
  }

  public int getSheetIndex() {
    return getRef().getColumn();
  }

  public void setSheetIndex(int index) {
    getRef().setTypeCode(index);
  }
}
