package com.tf.cvcalc.base.format;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Checks on values before they are formatted in a locale's number notation.
 */
public class FormatChecks {
	/**
	 * Returns true when the locale's number notation shows the value exactly:
	 * formatted with up to 15 decimals, it reads back as the same value.
	 */
	public static boolean matches(Locale locale, double value) {
		if (Double.isNaN(value) || Double.isInfinite(value))
			return false;
		NumberFormat nf = NumberFormat.getNumberInstance(locale == null ? Locale.getDefault() : locale);
		nf.setMaximumFractionDigits(15);
		String text = nf.format(value);
		ParsePosition pos = new ParsePosition(0);
		Number back = nf.parse(text, pos);
		return back != null && pos.getIndex() == text.length() && back.doubleValue() == value;
	}
}
