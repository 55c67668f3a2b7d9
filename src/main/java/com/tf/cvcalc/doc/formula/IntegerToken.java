/*
 * Formula node built from a type code, with or without a parser. accept dispatches to the visitor
 * overload for IntegerToken.
 */
package com.tf.cvcalc.doc.formula;

public class IntegerToken extends FormulaNode2 {
  public IntegerToken(int type) {
    super(type);
  }

  public IntegerToken(FormulaParser p, int type) {
    super(p, type);
  }

  @Override
  public Object accept(ResultVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
