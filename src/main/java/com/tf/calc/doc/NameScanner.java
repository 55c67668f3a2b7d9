package com.tf.calc.doc;

import com.tf.cvcalc.doc.Workbook;

/**
 * Scans text for a defined name. A name starts with a letter, '_' or '\'
 * and goes on with letters, digits, '_', '.', '\' and '?'.
 */
public class NameScanner {

	/**
	 * Scans chars[start..last] for a name that starts at <code>start</code>.
	 * The rules of names are the same for every workbook.
	 *
	 * @return 0 if the first character cannot start a name, -1 if all the
	 *         characters up to <code>last</code> belong to the name, else the
	 *         index of the first character after the name
	 */
	public static int findNameEnd(Workbook workbook, char[] chars, int start, int last) {
		if (!isNameStart(chars[start])) {
			return 0;
		}
		for (int i = start + 1; i <= last; i++) {
			if (!isNamePart(chars[i])) {
				return i;
			}
		}
		return -1;
	}

	private static boolean isNameStart(char ch) {
		return Character.isLetter(ch) || ch == '_' || ch == '\\';
	}

	private static boolean isNamePart(char ch) {
		return isNameStart(ch) || Character.isDigit(ch) || ch == '.' || ch == '?';
	}
}
