package com.tf.common.font;

import java.util.Locale;

import com.tf.common.i18n.LocaleSettings;

/**
 * The default font of new documents, by the language of the primary locale.
 */
public class FontDefaults {

	/**
	 * Returns the default font name: Gulim for Korean, MS PGothic for Japanese,
	 * SimSun for simplified and PMingLiU for traditional Chinese, else Arial.
	 */
	public static String getDefaultFontName() {
		Locale locale = LocaleSettings.getPrimaryLocale();
		String language = locale.getLanguage();
		if (language.equals("ko")) {
			return "Gulim";
		} else if (language.equals("ja")) {
			return "MS PGothic";
		} else if (language.equals("zh")) {
			String country = locale.getCountry();
			return country.equals("TW") || country.equals("HK") ? "PMingLiU" : "SimSun";
		}
		return "Arial";
	}

	/**
	 * Returns the default font height, in twips, of new documents in the locale's
	 * language: 11 points for Korean, Japanese and Chinese, else 10 points.
	 */
	public static short forLocale(Locale locale) {
		String language = locale.getLanguage();
		if (language.equals("ko") || language.equals("ja") || language.equals("zh")) {
			return 220;
		}
		return 200;
	}
}
