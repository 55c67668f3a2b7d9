package com.tf.cvcalc.doc.formula;

/**
 * Formula tree node that is built as an empty token.
 */
public class FormulaIntegerToken extends FormulaNode2 {

    public FormulaIntegerToken(int val) {
        super(val);
    }

    public FormulaIntegerToken(FormulaParser p, int val) {
        super(p, val);
    }

    /** visit this node */
    @Override
    public Object accept(ResultVisitor v, Object arg) {
        return v.visit(this, arg);
    }
}
