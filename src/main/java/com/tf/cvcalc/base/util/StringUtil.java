package com.tf.cvcalc.base.util;

/**
 * String and value-type helpers.
 */
public class StringUtil {

	/** Returns whether the string is null or has no characters. */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Returns whether a cell value type is a number: 1 (number), 17 (integer),
	 * 25 (float) or 33 (double). 0 is blank, 2 text, 3 boolean and 4 error.
	 */
	public static boolean isNumericType(short type) {
		return type == 1 || type == 17 || type == 25 || type == 33;
	}
}
