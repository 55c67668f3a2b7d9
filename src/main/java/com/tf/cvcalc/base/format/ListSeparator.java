package com.tf.cvcalc.base.format;

/**
 * The separator between the items of a list in stored formula text, such as
 * the columns of an array constant: the list separator of {@link FormatSymbols} in the root locale.
 */
public class ListSeparator {
	private final char separator;

	public ListSeparator() {
		separator = new FormatSymbols(java.util.Locale.ROOT).getListSeparator();
	}

	public final char getSeparator() {
		return separator;
	}
}
