/*
 * Formula node whose accept hands itself and the caller's data to the visitor and returns whatever
 * that visit returns.
 */
package com.tf.cvcalc.doc.formula;

public class AcceptingNode extends FormulaNode2
{

    public AcceptingNode(int id)
    {
        super(id);
    }

    public AcceptingNode(FormulaParser p, int id)
    {
        super(p, id);
    }

    @Override
    public Object accept(ResultVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }
}
