package com.tf.common.i18n;

import java.util.Locale;

/**
 * The locales the application works in, taken from the JVM's defaults.
 */
public class LocaleSettings {

	/** Returns the locale of the user interface texts. */
	public static Locale getLocale() {
		return Locale.getDefault(Locale.Category.DISPLAY);
	}

	/** Returns the locale of the documents' data: formats, default font and column width. */
	public static Locale getPrimaryLocale() {
		return Locale.getDefault(Locale.Category.FORMAT);
	}

	/** Returns the locale of the user's language, the second source of document defaults. */
	public static Locale getSecondaryLocale() {
		return Locale.getDefault(Locale.Category.DISPLAY);
	}

	/** Returns the locale whose rules order text. */
	public static Locale getCollationLocale() {
		return Locale.getDefault();
	}
}
