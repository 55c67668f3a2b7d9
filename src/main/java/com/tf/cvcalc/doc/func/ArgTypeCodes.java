package com.tf.cvcalc.doc.func;

/**
 * The argument type codes of the worksheet functions, by function category;
 * the code of the last argument repeats.
 */
public class ArgTypeCodes {

	/** the argument type codes (1 value, 2 array, 3 reference), by category */
	public static final byte[][] argTypeTable = {
		{ 1 },		// 0: values
		{ 3 },		// 1: references
		{ 1, 3 }	// 2: a value, then references
	};
}
