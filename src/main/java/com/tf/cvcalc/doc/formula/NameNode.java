/*
 * Text node for a name whose only behaviour is routing accept to the NameNode overload of
 * ResultVisitor.visit.
 */
package com.tf.cvcalc.doc.formula;

public class NameNode extends TextNode {
  public NameNode(int theType) {
    super(theType);
  }

  public NameNode(FormulaParser l, int theType) {
    super(l, theType);
  }

  @Override
  public Object accept(ResultVisitor v, Object context) {
    return v.visit(this, context);
  }
}
