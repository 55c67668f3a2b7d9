package com.tf.cvcalc.base.format;

/**
 * The separator between the items of a list in stored formula text, such as
 * the columns of an array constant: the list separator of {@link FormatSymbols}.
 */
public class ListSeparator {
	private final char separator;

	public ListSeparator() {
		separator = new FormatSymbols().getListSeparator();
	}

	public final char getSeparator() {
		return separator;
	}
}
