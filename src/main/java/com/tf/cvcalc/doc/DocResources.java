/*
 * Loads the CVCalcResource bundle once, when the class initializes, for the locale from
 * LocaleSettings; getString then reads keys from it.
 */
package com.tf.cvcalc.doc;

public class DocResources {
	private static java.util.ResourceBundle bundle;

	static {
		loadBundle(DocResources.class.getClassLoader());
	}

	public static String getString(String key) {
		// A key absent from the bundle throws MissingResourceException.
		return bundle.getString(key);
	}

	private static void loadBundle(ClassLoader cl) {
		if (bundle == null) {
			synchronized (DocResources.class) {
				bundle = java.util.ResourceBundle.getBundle(
					"com.tf.cvcalc.doc.resources.CVCalcResource",
						com.tf.common.i18n.LocaleSettings.getLocale(),
					cl);
			}
		}
	}
}
