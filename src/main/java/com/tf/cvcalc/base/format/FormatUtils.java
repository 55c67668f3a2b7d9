package com.tf.cvcalc.base.format;

/**
 * The flags that {@link FormatSet#getFormatTypeOf(int)} returns for a number
 * format, and tests on them. A format can have several flags, for example
 * NUMBER | DECIMAL | GROUPED for "#,##0.00" or DATE | TIME for "m/d/yyyy h:mm".
 */
public class FormatUtils {
	public static final int GENERAL = 1;
	public static final int NUMBER = 2;
	/** Digits after the decimal point. */
	public static final int DECIMAL = 4;
	public static final int FRACTION = 8;
	public static final int DATE = 16;
	public static final int TIME = 32;
	public static final int TEXT = 64;
	public static final int PERCENT = 128;
	public static final int SCIENTIFIC = 256;
	public static final int GROUPED = 512;

	/** True for General and the formats that show a number with digits. */
	public static boolean isNumberFormat(int flags) {
		return (flags & (DATE | TIME | TEXT)) == 0 && (flags & (GENERAL | NUMBER | DECIMAL | FRACTION)) != 0;
	}

	public static boolean isDateFormat(int flags) {
		return (flags & DATE) != 0;
	}

	public static boolean isTimeFormat(int flags) {
		return (flags & TIME) != 0;
	}

	public static boolean isGeneralFormat(int flags) {
		return (flags & GENERAL) != 0;
	}

	public static boolean isDecimalFormat(int flags) {
		return (flags & DECIMAL) != 0;
	}

	public static boolean isFractionFormat(int flags) {
		return (flags & FRACTION) != 0;
	}
}
