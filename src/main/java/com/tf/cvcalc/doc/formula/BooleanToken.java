/*
 * Boolean constant token with kind 29 that writes the base token bytes followed by a single 1 or 0
 * byte.
 */
package com.tf.cvcalc.doc.formula;

/**
 * 'bool' token.
 */
public class BooleanToken extends BaseToken {
  private boolean value;
  
  public BooleanToken(boolean value) {
    super((byte) 29);
    this.value = value;
  }
  
  public boolean getValue() {
    return value;
  }
  
  @Override
  protected String getTypeName() {
    return "Bool";
  }

  /**
   * Writes the data contained in this token to a writer.
   */
  @Override
  public void write(FormulaWriter out) {
    // The base class bytes are written first and the value byte follows them, which is why getSize
    // adds exactly 1.
    super.write(out);
    if (value) {
      out.writeByte((byte) 1);
    }
    else {
      out.writeByte((byte) 0);
    }
  }
  
  @Override
  public short getSize() {
    return (short) (super.getSize() + 1);
  }
  
  /**
   * Gives the upper-case literal, TRUE or FALSE, for the stored value.
   */
  public String getLiteral() {
    if (value) {
      return "TRUE";
    }
    else {
      return "FALSE";
    }
  }
}
