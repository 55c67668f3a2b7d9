package com.tf.cvcalc.base.format;

/**
 * The font sizes (in points) offered in the size list, ascending; the steps
 * of "increase/decrease font size".
 */
public class FontSizeTable {
	public static final short[] SIZES = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72 };
}
