package com.tf.cvcalc.doc.formula;

/**
 * This represents range operator.
 */
public class RangeOperator extends BinaryOperator {

	/**
	 * Constructor
	 */
	public RangeOperator(byte type) {
		super(type);
	}

	/**
	 * Inherited from FormulaNode, this method returns ":" 
	 */
	protected String getTypeName() {
		return ":";
	}

	/**
	 * for visitor
	 */
	public void accept(FormulaVisitor visitor) {
		visitor.visit(this);
	}

	/**
	 * over-ride for the intersection, union and range operator types.
	 */
	public String getOperator() {
		String op = "";

		switch (tokenType) {
			case 15 :
				op = " ";
				break;
			case 16 :
				op = ",";
				break;
			case 17 :
				op = ":";
				break;
		}
		return op;
	}
}
