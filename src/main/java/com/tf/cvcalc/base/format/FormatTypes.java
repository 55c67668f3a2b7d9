package com.tf.cvcalc.base.format;

/**
 * The kinds of number format code that {@link FormatSet#getFormatType(String)}
 * returns, and tests on them.
 */
public class FormatTypes {
	public static final int GENERAL = 0;
	public static final int NUMBER = 1;
	public static final int GROUPED = 2;
	public static final int TEXT = 3;
	/** Date and time; also what a date cell with a time part is shown as. */
	public static final int DATE_TIME = 4;
	public static final int DATE = 5;
	public static final int TIME = 6;
	public static final int PERCENT = 7;
	public static final int SCIENTIFIC = 8;
	public static final int FRACTION = 9;

	/** True for the date, time and date-and-time kinds. */
	public static boolean isDateCategory(int type) {
		return type == DATE || type == TIME || type == DATE_TIME;
	}

	/** True for the kinds that show a number with digits. */
	public static boolean isNumberType(int type) {
		return type == NUMBER || type == GROUPED || type == PERCENT || type == SCIENTIFIC || type == FRACTION;
	}

	/** True for a number kind with thousands separators. */
	public static boolean isGroupedType(int type) {
		return type == GROUPED;
	}

	public static boolean isDateOnly(int type) {
		return type == DATE;
	}

	public static boolean isTimeOnly(int type) {
		return type == TIME;
	}

	public static boolean isDateAndTime(int type) {
		return type == DATE_TIME;
	}
}
