/*
 * Parse-tree node for an error literal whose text ErrorFactory turns into a byte code.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.formula.ErrorFactory;

public class ErrorCodeNode extends TextNode {
  public ErrorCodeNode(int theType) {
    super(theType);
  }

  public ErrorCodeNode(FormulaParser l, int theType) {
    super(l, theType);
  }

  @Override
  public Object accept(ResultVisitor v, Object context) {
    return v.visit(this, context);
  }
  
  public byte parseByte() {
    // The node text must have been set first; the mapping from text to code belongs entirely to
    // ErrorFactory.
    return ErrorFactory.toByte(getText());
  }
}
