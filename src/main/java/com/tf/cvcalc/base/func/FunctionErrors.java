package com.tf.cvcalc.base.func;

/**
 * The shared function exceptions that are thrown and compared by identity.
 */
public interface FunctionErrors {

	/** #VALUE!: an argument has the wrong type */
	FunctionException VALUE_ERROR = new FunctionException((byte) 2);

	/** #N/A: a value is not available */
	FunctionException NA_ERROR = new FunctionException((byte) 6);

	/** #REF!: a reference spans more than one sheet where one sheet is required */
	FunctionException MULTI_SHEET_ERROR = new FunctionException((byte) 3);
}
