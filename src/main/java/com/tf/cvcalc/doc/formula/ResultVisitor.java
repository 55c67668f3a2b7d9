package com.tf.cvcalc.doc.formula;

/**
 * This is interface for visitor for returning result.
 */
public interface ResultVisitor {

    /**
     * for all nodes
     */
    Object visit(FormulaNode2 _token, Object res);

    /**
     * for AcceptingNode
     */
    Object visit(AcceptingNode _token, Object res);

    /**
     * for TypedRefToken 
     */
    Object visit(TypedRefToken _token, Object res);

    /**
     * for UnaryNode
     */
    Object visit(UnaryNode _token, Object res);

    /**
     * for TypedAreaToken
     */
    Object visit(TypedAreaToken _token, Object res);

    /**
     * for FlagNode
     */
    Object visit(FlagNode _token, Object res);

    /**
     * for FormulaIntegerToken
     */
    Object visit(FormulaIntegerToken _token, Object res);

    /**
     * for AreaToken
     */
    Object visit(AreaToken _token, Object res);

    /**
     * for IntegerToken
     */
    Object visit(IntegerToken _token, Object res);

    /**
     * for NameNode
     */
    Object visit(NameNode _token, Object res);

    /**
     * for NumericOperand
     */
    Object visit(NumericOperand _token, Object res);

    /**
     * for ErrorCodeNode
     */
    Object visit(ErrorCodeNode _token, Object res);

    /**
     * for BooleanNode
     */
    Object visit(BooleanNode _token, Object res);

    /**
     * for RefToken
     */
    Object visit(RefToken _token, Object res);
}
