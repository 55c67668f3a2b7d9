package com.tf.cvcalc.doc.formula;

/**
 * This is NameToken carrying a data type byte.
 */
public class TypedNameToken extends FormulaNode2 {

	/**
	 * Its Data Type
	 */
	private byte dataType;

	/**
	 * Constructor
	 */
	public TypedNameToken(int id) {
		super(id);
	}

	/**
	 * for common JJTree
	 */
	public TypedNameToken(FormulaParser p, int id) {
		super(p, id);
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

	/**
	 * Used the visitor
	 */
	public Object accept(ResultVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
