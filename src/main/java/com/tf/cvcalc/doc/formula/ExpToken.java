/*
 * Extends the paren-open token with a row and column, which are written after the base bytes as
 * two shorts.
 */
package com.tf.cvcalc.doc.formula;

/**
 * 'exp' token.
 */
public class ExpToken extends ParenOpenToken {
  private int row;
  private int column;

  public ExpToken(byte kind, int row, int column) {
    super(kind);
    this.row = row;
    this.column = column;
  }

  @Override
  protected String getTypeName() {
    return "Exp";
  }
  
  /**
   * Writes this token.
   */
  @Override
  public void write(FormulaWriter out) {
    super.write(out);
    // Both values are cast to short, so a row of 70000 is written as 4464; getSize counts these 4
    // bytes.
    out.writeShort((short) row);
    out.writeShort((short) column);
  }

  @Override
  public short getSize() {
    return (short) (super.getSize() + 4);
  }
}
