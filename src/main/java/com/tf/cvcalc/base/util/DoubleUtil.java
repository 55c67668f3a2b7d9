package com.tf.cvcalc.base.util;

/**
 * Helpers for double values.
 */
public class DoubleUtil {

	/** Returns the value with negative zero turned into zero. */
	public static double normalize(double value) {
		return value == 0.0 ? 0.0 : value;
	}
}
