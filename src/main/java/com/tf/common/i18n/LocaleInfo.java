package com.tf.common.i18n;

import java.util.Locale;

/**
 * Describes a locale by its name, e.g. "ko_KR".
 */
public class LocaleInfo {

	private final Locale locale;

	private LocaleInfo(Locale locale) {
		this.locale = locale;
	}

	public static LocaleInfo forLocale(Locale locale) {
		return new LocaleInfo(locale);
	}

	/** Returns the locale's name: language, country and variant joined by '_'. */
	public String getName() {
		return locale.toString();
	}
}
