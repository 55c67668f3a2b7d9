/*
 * Parse-tree node that adds a text value to FormulaNode2 and includes it in the node's printed
 * description.
 */
package com.tf.cvcalc.doc.formula;

public class TextNode extends FormulaNode2 {
  private String text;
  
  public TextNode(int theKind) {
    super(theKind);
  }
  
  public TextNode(FormulaParser l, int theKind) {
    super(l, theKind);
  }

  public String getText() {
    return text;
  }
  
  public void setText(String theText) {
    text = theText;
  }

  @Override
  public String toString() {
    String s = super.toString();
    // A node with no text prints " : null" after the base fields.
    s += " : " + text;
    return s; 
  }
}
