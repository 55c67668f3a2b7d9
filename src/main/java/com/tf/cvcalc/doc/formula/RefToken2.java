package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.CellRange;

public class RefToken2 extends BaseToken implements FormulaRangeRef {
  protected CellRange reference;

  public RefToken2(CellRange ref) {
    this((byte) 36, ref);
  }

  public RefToken2(byte kind, CellRange ref) {
    super(kind);
    reference = ref;
  }

  public CellRange getReference() {
    return reference;
  }

  @Override
  protected String getTypeName() {
    return "Ref";
  }

  /**
   * Writes the data contained in this token to a writer.
   */
  @Override
  public void write(FormulaWriter out) {
    super.write(out);
    
    out.writeFlagged(reference.getFirstRow(), reference.isFrozenPanes());
    out.writeFlagged(reference.getFirstColumn(), reference.isSplitPanes());
  }

  /**
   * Gets the size of this token in bytes.
   */
  @Override
  public short getSize() {
    return (short) (super.getSize() + 8);
  }
}
