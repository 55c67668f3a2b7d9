package com.tf.cvcalc.doc.formula;

/**
 * Syntax tree node of a unary operator (prefix + and -, postfix %); its data
 * type is the operator's token code.
 */
public class UnaryNode extends TypedNameToken {

	public UnaryNode(int id) {
		super(id);
	}

	/**
	 * Used the visitor
	 */
	public Object accept(ResultVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
