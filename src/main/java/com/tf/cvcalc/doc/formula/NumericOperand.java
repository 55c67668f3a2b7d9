package com.tf.cvcalc.doc.formula;

/**
 * Syntax tree node of a number constant; its text is the number as written.
 */
public class NumericOperand extends TextNode {

  public NumericOperand(int theType) {
    super(theType);
  }

  @Override
  public Object accept(ResultVisitor v, Object context) {
    return v.visit(this, context);
  }

  /**
   * Returns the number the text stands for.
   */
  public double doubleValue() {
    return Double.parseDouble(getText());
  }
}
