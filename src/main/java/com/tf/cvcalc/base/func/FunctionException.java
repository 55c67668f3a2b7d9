package com.tf.cvcalc.base.func;

/**
 * Thrown when a formula or worksheet function evaluates to an error value.
 * Carries the error index 0..6 (#NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A).
 */
public class FunctionException extends Exception {

	private final byte code;

	/**
	 * Constructs the exception for the given error index.
	 * 
	 * @param code the error index 0..6
	 */
	public FunctionException(byte code) {
		this.code = code;
	}

	/**
	 * Returns the error index 0..6 of this exception.
	 */
	public byte getCode() {
		return this.code;
	}
}
