package com.tf.cvcalc.base.format;

import java.text.DecimalFormatSymbols;

/**
 * The number separators of the default locale, as new documents start with
 * them: the primary one is the decimal separator, the secondary one the
 * thousands (grouping) separator.
 */
public class FormatDefaults {
	private final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();

	public final char getPrimaryChar() {
		return symbols.getDecimalSeparator();
	}

	public final char getSecondaryChar() {
		return symbols.getGroupingSeparator();
	}
}
