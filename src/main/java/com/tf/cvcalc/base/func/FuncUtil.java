package com.tf.cvcalc.base.func;

/**
 * Constants shared by the value conversions of the formula functions.
 */
public class FuncUtil {

	/** the #VALUE! exception; the same instance as {@link FunctionErrors#VALUE_ERROR} */
	public static final FunctionException RETURN_ERROR_VALUE = FunctionErrors.VALUE_ERROR;
}
