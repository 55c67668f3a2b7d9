/*
 * Tree node with parent links, indexed child links, enter and exit hooks, and ResultVisitor
 * dispatch that returns a value.
 */
package com.tf.cvcalc.doc.formula;

public interface FormulaNode {
    public void enter();

    public void exit();

    public void setParent(FormulaNode parent);

    public FormulaNode getParent();

    public void setChild(FormulaNode child, int index);

    public FormulaNode getChild(int index);

    public int getChildCount();

    public Object accept(ResultVisitor visitor, Object arg);
}
