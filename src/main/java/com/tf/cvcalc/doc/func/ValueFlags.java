package com.tf.cvcalc.doc.func;

import com.tf.cvcalc.base.formula.MissingArgument;

/**
 * The call signatures of the worksheet functions and the value of an omitted argument.
 */
public interface ValueFlags {

	/**
	 * The call signatures, by the return kind of a function: the token the call is stored as
	 * (33 tFunc with a fixed argument count, 34 tFuncVar), the least and the most arguments,
	 * and the class of each argument (1 value, 2 array, 3 reference; the last one repeats).
	 */
	byte[][] SIGNATURE_TABLE = {
		{ 33, 1, 1, 1 },		// 0: one value
		{ 34, 1, 30, 3 },		// 1: 1..30 references (SUM, AND)
		{ 34, 2, 3, 1, 3 },		// 2: a condition and one or two results (IF)
		{ 34, 2, 30, 1, 3 },	// 3: an index and 1..29 results (CHOOSE)
		{ 34, 1, 30, 1 }		// 4: 1..30 values (CONCATENATE)
	};

	/** the value of an omitted argument */
	Object MISSING_ARG = new MissingArgument();
}
