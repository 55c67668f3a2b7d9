package com.tf.cvcalc.base.format;

/**
 * The value that {@link FormatSet#parseFormatted} reads from typed text.
 */
public class FormatParseResult {
	public double value;
}
