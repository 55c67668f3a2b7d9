/*
 * Text node carrying two extra byte values, flags2 and options, alongside the flags inherited from
 * FormulaNode2.
 */
package com.tf.cvcalc.doc.formula;

public class FlagNode extends TextNode {
  private byte flags2;
  private byte options;

  public FlagNode(int theType) {
    super(theType);
  }

  public FlagNode(FormulaParser l, int theType) {
    super(l, theType);
  }

  @Override
  public Object accept(ResultVisitor v, Object context) {
    return v.visit(this, context);
  }

  public final void setFlags2(int flags) {
    // Only the low 8 bits are kept, so 0x1FF is stored as -1.
    this.flags2 = (byte) flags;
  }

  public final byte getFlags2() {
    return flags2;
  }

  public final void setOptions(int o) {
    // Truncated to a byte in the same way as setFlags2.
    this.options = (byte) o;
  }

  public final byte getOptions() {
    return options;
  }
}
