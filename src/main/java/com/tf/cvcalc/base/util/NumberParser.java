package com.tf.cvcalc.base.util;

/**
 * Parses typed text into a number and tells which built-in number format the
 * text implies: 0 (General), 3 (#,##0), 4 (#,##0.00), 9 (0%), 10 (0.00%) or
 * 11 (0.00E+00). It reads an optional sign, digits with optional thousands
 * separators, a decimal point, an exponent and a trailing percent sign;
 * surrounding spaces are ignored. The value of "12%" is 12 with format 9.
 */
public class NumberParser {

	private static final short FORMAT_GENERAL = 0;
	private static final short FORMAT_THOUSANDS = 3;
	private static final short FORMAT_THOUSANDS_DECIMALS = 4;
	private static final short FORMAT_PERCENT = 9;
	private static final short FORMAT_PERCENT_DECIMALS = 10;
	private static final short FORMAT_SCIENTIFIC = 11;

	private double value;

	private short formatType;

	/**
	 * Parses the text.
	 * @throws NumberFormatException if the text is not a number
	 */
	public void parse(char[] chars) {
		StringBuffer number = new StringBuffer(chars.length);
		int i = 0;
		int end = chars.length;
		while (i < end && CharUtil.normalize(chars[i]) == ' ') {
			i++;
		}
		while (end > i && CharUtil.normalize(chars[end - 1]) == ' ') {
			end--;
		}

		boolean percent = false;
		if (end > i && CharUtil.normalize(chars[end - 1]) == '%') {
			percent = true;
			end--;
		}
		if (i < end && (CharUtil.normalize(chars[i]) == '+' || CharUtil.normalize(chars[i]) == '-')) {
			number.append(CharUtil.normalize(chars[i]));
			i++;
		}

		// integer part, with thousands separators between groups of three digits
		int digits = 0;
		int groupDigits = 0;
		boolean grouped = false;
		for (; i < end; i++) {
			char ch = CharUtil.normalize(chars[i]);
			if (ch >= '0' && ch <= '9') {
				number.append(ch);
				digits++;
				groupDigits++;
			} else if (ch == ',') {
				if (digits == 0 || (grouped && groupDigits != 3)) {
					throw new NumberFormatException(new String(chars));
				}
				grouped = true;
				groupDigits = 0;
			} else {
				break;
			}
		}
		if (grouped && groupDigits != 3) {
			throw new NumberFormatException(new String(chars));
		}

		boolean decimals = false;
		if (i < end && CharUtil.normalize(chars[i]) == '.') {
			number.append('.');
			for (i++; i < end && CharUtil.isDigit(chars[i]); i++) {
				number.append(CharUtil.normalize(chars[i]));
				digits++;
				decimals = true;
			}
		}
		if (digits == 0) {
			throw new NumberFormatException(new String(chars));
		}

		boolean exponent = false;
		if (i < end && (CharUtil.normalize(chars[i]) == 'E' || CharUtil.normalize(chars[i]) == 'e')) {
			number.append('E');
			i++;
			if (i < end && (CharUtil.normalize(chars[i]) == '+' || CharUtil.normalize(chars[i]) == '-')) {
				number.append(CharUtil.normalize(chars[i]));
				i++;
			}
			int exponentStart = i;
			for (; i < end && CharUtil.isDigit(chars[i]); i++) {
				number.append(CharUtil.normalize(chars[i]));
			}
			if (i == exponentStart) {
				throw new NumberFormatException(new String(chars));
			}
			exponent = true;
		}
		if (i != end) {
			throw new NumberFormatException(new String(chars));
		}

		value = Double.parseDouble(number.toString());
		if (percent) {
			formatType = decimals ? FORMAT_PERCENT_DECIMALS : FORMAT_PERCENT;
		} else if (exponent) {
			formatType = FORMAT_SCIENTIFIC;
		} else if (grouped) {
			formatType = decimals ? FORMAT_THOUSANDS_DECIMALS : FORMAT_THOUSANDS;
		} else {
			formatType = FORMAT_GENERAL;
		}
	}

	/**
	 * Parses the text; the built-in formats this parser tells apart have the
	 * same index in every registry, so the registry is not consulted.
	 * @throws NumberFormatException if the text is not a number
	 */
	public void parse(com.tf.cvcalc.base.format.FormatRegistry registry, char[] chars) {
		parse(chars);
	}

	/** Returns the number read, without the scaling of a percent sign. */
	public double getValue() {
		return value;
	}

	/** Returns the number read, divided by 100 if it had a percent sign. */
	public double getDouble() {
		if (formatType == FORMAT_PERCENT || formatType == FORMAT_PERCENT_DECIMALS) {
			return value * 0.01;
		}
		return value;
	}

	/** Returns the index of the built-in number format the text implies. */
	public short getFormatType() {
		return formatType;
	}
}
