/*
 * Area token variant that only changes the default kind byte to 45 and the type name;
 * serialization and size come unchanged from AreaToken2.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.CellRange;

public class AreaNToken extends AreaToken2 implements FormulaRangeRef {
  public AreaNToken(CellRange range) {
    super((byte) 45, range);
  }
  
  public AreaNToken(byte kind, CellRange range) {
    super(kind, range);
  }

  @Override
  protected String getTypeName() {
    return "AreaN";
  }
}
