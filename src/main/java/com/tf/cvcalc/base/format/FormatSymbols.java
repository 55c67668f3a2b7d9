package com.tf.cvcalc.base.format;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The separators formulas are written with in a locale: decimal and grouping
 * separators (from java.text), the list separator between function arguments
 * and the separator between the columns of array constants (rows are ';' in every
 * locale; LocaleFormulaConverter calls it the array row separator). Locales that
 * write decimals with a comma separate arguments with a semicolon and array
 * columns with a backslash.
 */
public class FormatSymbols {
	private final char decimalSeparator;
	private final char groupingSeparator;
	private final char listSeparator;
	private final char arrayRowSeparator;

	/** The separators of the default locale, the one formula text is typed in. */
	public FormatSymbols() {
		this(Locale.getDefault(Locale.Category.FORMAT));
	}

	public FormatSymbols(Locale locale) {
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale);
		decimalSeparator = symbols.getDecimalSeparator();
		groupingSeparator = symbols.getGroupingSeparator();
		listSeparator = decimalSeparator == ',' ? ';' : ',';
		arrayRowSeparator = listSeparator == ';' ? '\\' : ',';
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
