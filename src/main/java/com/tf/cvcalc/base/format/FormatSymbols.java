package com.tf.cvcalc.base.format;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The separators formulas are written with in a locale: decimal and grouping
 * separators (from java.text), the list separator between function arguments
 * and the row separator of array constants. Locales that write decimals with a
 * comma separate arguments with a semicolon and array rows with a backslash.
 */
public class FormatSymbols {
	private final char decimalSeparator;
	private final char groupingSeparator;
	private final char listSeparator;
	private final char arrayRowSeparator;

	/** The separators of stored formulas (US notation). */
	public FormatSymbols() {
		this(Locale.US);
	}

	public FormatSymbols(Locale locale) {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
		decimalSeparator = symbols.getDecimalSeparator();
		groupingSeparator = symbols.getGroupingSeparator();
		listSeparator = decimalSeparator == ',' ? ';' : ',';
		arrayRowSeparator = listSeparator == ';' ? '\\' : ';';
	}

	public final char getDecimalSeparator() {
		return decimalSeparator;
	}

	public final char getGroupingSeparator() {
		return groupingSeparator;
	}

	public final char getListSeparator() {
		return listSeparator;
	}

	public final char getArrayRowSeparator() {
		return arrayRowSeparator;
	}

	/** True when both write decimals, lists and array rows alike. */
	public final boolean hasSameSeparators(FormatSymbols other) {
		return decimalSeparator == other.decimalSeparator && listSeparator == other.listSeparator
				&& arrayRowSeparator == other.arrayRowSeparator;
	}
}
