package com.tf.cvcalc.doc.formula;

/**
 * This is RefToken carrying a data type byte.
 */
public class TypedRefToken extends FormulaNode2 {
	private byte dataType;

	/**
	 * Constructor
	 */
	public TypedRefToken(int id) {
		super(id);
	}

	/**
	 * for common JJTree
	 */
	public TypedRefToken(FormulaParser p, int id) {
		super(p, id);
	}

	/**
	 * for visitor
	 */
	public Object accept(ResultVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	/** setters & getters **/
	public byte getDataType() {
		return dataType;
	}

	public void setDataType(int dataType) {
		this.dataType = (byte) dataType;
	}

	/**
	 * This returns String type information.
	 */
	public String toString() {
		String s = super.toString();
		s += " : " + Integer.toHexString(dataType);
		return s;
	}
}
