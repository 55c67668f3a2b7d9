package com.tf.cvcalc.base.formula;

import com.tf.cvcalc.doc.formula.FormulaRangeRef;

/**
 * An array operand of a formula: an array constant or the array result of an operator
 * or a function, as rows of values, with the token class it is used in.
 */
public class ArrayValue implements FormulaRangeRef {

	// token class of the operand; bits 0x60 hold the class
	private byte tokenClass;

	private final Object[][] values;

	/**
	 * Constructs an array operand of the given token class.
	 */
	public ArrayValue(byte tokenClass, Object[][] values) {
		this.tokenClass = tokenClass;
		this.values = values;
	}

	/**
	 * Constructs an array operand of the array class.
	 */
	public ArrayValue(Object[][] values) {
		this((byte) 0x60, values);
	}

	/**
	 * Returns the values, as rows.
	 */
	public Object[][] getValues() {
		return this.values;
	}

	public byte getTokenClass() {
		return this.tokenClass;
	}

	public void setTokenClass(byte ptg) {
		this.tokenClass = (byte) (this.tokenClass & ~0x60 | ptg & 0x60);
	}

	public void setReferenceClass() {
		this.tokenClass = (byte) (this.tokenClass & ~0x60 | 0x20);
	}

	public void setValueClass() {
		this.tokenClass = (byte) (this.tokenClass & ~0x60 | 0x40);
	}

	public boolean isValueClass() {
		return (this.tokenClass & 0x60) == 0x40;
	}

	public boolean isReferenceClass() {
		return (this.tokenClass & 0x60) == 0x20;
	}

	public boolean isArrayClass() {
		return (this.tokenClass & 0x60) == 0x60;
	}
}
