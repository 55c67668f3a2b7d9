/*
 * Parse-tree node for a boolean literal whose value is read from its text.
 */
package com.tf.cvcalc.doc.formula;

public class BooleanNode extends TextNode {
  public BooleanNode(int theType) {
    super(theType);
  }

  public BooleanNode(FormulaParser l, int theType) {
    super(l, theType);
  }

  @Override
  public Object accept(ResultVisitor v, Object context) {
    return v.visit(this, context);
  }

  public boolean isTrue() {
    // The comparison ignores case, so "TRUE" and "True" both give true; any other text, including
    // "FALSE", gives false, and null text fails.
    if (getText().equalsIgnoreCase("true")) {
      return true;
    }
    return false;
  }
}
