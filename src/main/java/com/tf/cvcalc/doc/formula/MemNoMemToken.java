/*
 * Sized formula token that also implements FormulaRangeRef and reports its type name as MemNoMemN.
 */
package com.tf.cvcalc.doc.formula;

public class MemNoMemToken
        extends FormulaSizedToken
        implements FormulaRangeRef {
  public MemNoMemToken(byte type) {
    super(type);
  }

  public MemNoMemToken(int arraySize) {
    // When only an array size is given, the type byte defaults to 0x2f.
    super((byte) 0x2f, arraySize);
  }

  public MemNoMemToken(byte type, int arraySize) {
    super(type, arraySize);
  }

  @Override
  protected String getTypeName() {
    return "MemNoMemN";
  }
}
