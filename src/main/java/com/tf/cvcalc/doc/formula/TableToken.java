package com.tf.cvcalc.doc.formula;

/**
 * 'tbl' token.
 */
public class TableToken extends ParenOpenToken {
  private int row;
  private int column;

  public TableToken(byte kind, int row, int column) {
    super(kind);
    this.row = row;
    this.column = column;
  }

  @Override
  protected String getTypeName() {
    return "Tbl";
  }

  /**
   * Writes the data contained in this token to a writer.
   */
  @Override
  public void write(FormulaWriter out) {
    super.write(out);
    out.writeShort((short) row);
    out.writeShort((short) column);
  }

  /**
   * Gets the size of this token in bytes.
   */
  @Override
  public short getSize() {
    return (short) (super.getSize() + 4);
  }
}
