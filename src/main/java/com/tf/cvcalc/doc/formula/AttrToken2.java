package com.tf.cvcalc.doc.formula;

/**
 * 'attr' token.
 */
public class AttrToken2 extends AttrToken {
  public AttrToken2() {
    super((byte) 1);
  }

  /**
   * Writes the data contained in this token to a writer.
   */
  @Override
  public void write(FormulaWriter out) {
    super.write(out);
    out.reserve(2);
  }
  
  /**
   * Gets the size of this token in bytes.
   */
  @Override
  public short getSize() {
    return (short) (super.getSize() + 2);
  }
}
