package com.tf.cvcalc.base.func;

/**
 * A worksheet function that can be evaluated.
 */
public interface FunctionEvaluator {

	/**
	 * Returns whether the function is a macro function.
	 */
	boolean isMacro();
}
