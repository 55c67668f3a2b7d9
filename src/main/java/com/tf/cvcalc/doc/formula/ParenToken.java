/*
 * Parenthesis token with kind 21 that, when given a parse node, turns the node's flag values into
 * WhitespaceToken children.
 */
package com.tf.cvcalc.doc.formula;

public class ParenToken extends ParenOpenToken {

  public ParenToken() {
    super((byte) 21);
  }

  @Override
  protected String getTypeName() {
    return "Paren";
  }

  @Override
  public void setNode(FormulaNode2 node) {
    // Children are added in a fixed order: kinds 3 and 2, then 5 and 4 for a TypedAreaToken; a
    // zero or negative byte adds nothing.
    if (node.getFlags() > 0) {
      addChild(new WhitespaceToken((byte) 3, node.getFlags()));
    }
    if (node.getExtraFlags() > 0) {
      addChild(new WhitespaceToken((byte) 2, node.getExtraFlags()));
    }
    if (node instanceof TypedAreaToken) {
      TypedAreaToken p = (TypedAreaToken) node;
      if (p.getSecondFlag() > 0) {
        addChild(new WhitespaceToken((byte) 5, p.getSecondFlag()));
      }
      if (p.getFirstFlag() > 0) {
        addChild(new WhitespaceToken((byte) 4, p.getFirstFlag()));
      }
    }
  }

  @Override
  public short getSize() {
    // Counts only the single kind byte; the whitespace children are not included.
    return 1;
  }
}
