package com.tf.cvcalc.base.util;

import java.util.Locale;

/**
 * Workbook defaults that depend on the locale.
 */
public class CalcUtils {

	/**
	 * Returns the default column width in twips: 72 pixels where the default
	 * font is an East Asian one (Korean, Japanese, Chinese), else 64 pixels.
	 */
	public static int getDefaultWidth(Locale locale) {
		String language = locale.getLanguage();
		boolean eastAsian = language.equals("ko") || language.equals("ja") || language.equals("zh");
		return (int) UnitConverter.toTwips(eastAsian ? 72 : 64);
	}
}
