package com.tf.cvcalc.base.format;

/**
 * Tells whether a number is a date serial number that can be shown as a date
 * in a workbook's date system (0 = 1900, 1 = 1904): from day 0 up to 9999-12-31.
 */
public class DateChecker {
	/** Days after the last date, 10000-01-01, in the 1900 system. */
	private static final double END_1900 = 2958466;
	/** Days after the last date in the 1904 system. */
	private static final double END_1904 = END_1900 - 1462;

	public static boolean isValidDate(int dateSystem, double value) {
		return value >= 0 && value < (dateSystem == 1 ? END_1904 : END_1900);
	}
}
