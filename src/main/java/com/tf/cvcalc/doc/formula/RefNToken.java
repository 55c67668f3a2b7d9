/*
 * Cell reference variant that only sets default kind 44 and the RefN type name; everything else
 * comes from RefToken2.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.CellRange;

public class RefNToken extends RefToken2 implements FormulaRangeRef {
  public RefNToken(CellRange ref) {
    super((byte) 44, ref);
  }
  
  public RefNToken(byte kind, CellRange ref) {
    super(kind, ref);
  }

  @Override
  protected String getTypeName() {
    return "RefN";
  }
}
