package com.tf.cvcalc.doc.formula;

/**
 * This is TypedNameToken carrying two additional flag bytes.
 */
public class TypedAreaToken extends TypedNameToken {

	 /**
	  * First byte
	  */
	private byte firstFlag;

	/**
	 * Second byte
	 */
	private byte secondFlag;

	/**
	 * Constructor
	 */
	public TypedAreaToken(int i) {
		super(i);
	}

	/**
	 * for common JJTree
	 */
	public TypedAreaToken(FormulaParser p, int i) {
		super(p, i);
	}

	/** setters & getters **/
	public final void setFirstFlag(int firstFlag) {
		this.firstFlag = (byte) firstFlag;
	}

	/*
	 * returns FirstFlag
	 */
	public final byte getFirstFlag() {
		return firstFlag;
	}

	/*
	 * sets SecondFlag
	 */
	public final void setSecondFlag(int secondFlag) {
		this.secondFlag = (byte) secondFlag;
	}

	/*
	 * returns SecondFlag
	 */
	public final byte getSecondFlag() {
		return secondFlag;
	}

	/**
	 * Used the visitor
	 */
	public Object accept(ResultVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
	

}
