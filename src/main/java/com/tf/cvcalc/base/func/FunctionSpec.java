package com.tf.cvcalc.base.func;

/**
 * Describes the parameter and result types of a worksheet function.
 */
public interface FunctionSpec {

	/**
	 * Returns the type codes of the parameters; the last one repeats for further arguments.
	 */
	int[] getTypeList();

	/**
	 * Returns the type class (0 reference, 1 value, 2 array, 3 other) of the parameter at the given index.
	 */
	int getParamType(int index);

	/**
	 * Returns the type class of the result for the given parameter index.
	 */
	int getResultType(int index);
}
