/*
 * Sheet-qualified single-cell reference token with default kind 58. It is written as the type
 * byte, the sheet short from its AreaReference, and then the first row and first column, each with
 * its flag.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.AreaReference;

public class Ref3DToken extends RefToken2 implements FormulaRangeRef, SheetIndexed {
  
  public Ref3DToken(AreaReference ref) {
    super((byte) 58, ref);
  }
  
  public Ref3DToken(byte kind, AreaReference ref) {
    super(kind, ref);
  }

  public AreaReference getRef() {
    return (AreaReference) reference;
  }

  @Override
  protected String getTypeName() {
    return "Ref3D";
  }
  
  /**
   * Writes the data contained in this token to a writer.
   */
  @Override
  public void write(FormulaWriter out) {
    out.writeByte(tokenType);
    
    AreaReference a = getRef();
    out.writeShort(a.getColumn());

    // Only the first row and column are written; the reference's last row and column are ignored.
    out.writeFlagged(a.getFirstRow(), a.isFrozenPanes());
    out.writeFlagged(a.getFirstColumn(), a.isSplitPanes());
  }
  
  @Override
  public short getSize() {
    // 11 = 1 type byte + 2 for the sheet short + two flagged values at 4 bytes each.
    return 11;
  }

  public int getSheetIndex() {
    return getRef().getColumn();
  }
  
  public void setSheetIndex(int index) {
    getRef().setTypeCode(index);
  }
}
