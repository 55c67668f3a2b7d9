package com.tf.cvcalc.base.util;

/**
 * Character helpers for parsing reference text. Full-width forms
 * (U+FF01 to U+FF5E, as typed with East Asian input methods) and the
 * ideographic space count as their ASCII counterparts.
 */
public class CharUtil {

	/** Returns the ASCII counterpart of a full-width character, else the character. */
	public static char normalize(char ch) {
		if (ch >= '\uFF01' && ch <= '\uFF5E') {
			return (char) (ch - 0xFEE0);
		}
		if (ch == '\u3000') {
			return ' ';
		}
		return ch;
	}

	public static boolean isDigit(char ch) {
		ch = normalize(ch);
		return ch >= '0' && ch <= '9';
	}

	/** Returns whether the character is a letter A-Z or a-z. */
	public static boolean isLetter(char ch) {
		ch = normalize(ch);
		return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
	}

	public static boolean matches(char ch, char expected) {
		return normalize(ch) == normalize(expected);
	}

	public static boolean matchesIgnoreCase(char ch, char expected) {
		return Character.toUpperCase(normalize(ch)) == Character.toUpperCase(normalize(expected));
	}

	/**
	 * Returns the index of the last character at or before <code>last</code>
	 * that is not a digit, or -1 if all of them are digits.
	 */
	public static int findLastNonDigit(char[] chars, int last) {
		int index = last;
		while (index >= 0 && isDigit(chars[index])) {
			index--;
		}
		return index;
	}

	/**
	 * Returns the index of the first character at or after <code>start</code>
	 * that is not a digit, or the length of the array.
	 */
	public static int findDigitsEnd(char[] chars, int start) {
		int index = start;
		while (index < chars.length && isDigit(chars[index])) {
			index++;
		}
		return index;
	}

	/**
	 * Returns the index of the first character at or after <code>start</code>
	 * that matches <code>ch</code>, or -1.
	 */
	public static int indexOf(char[] chars, int start, char ch) {
		for (int i = start; i < chars.length; i++) {
			if (matches(chars[i], ch)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Parses the decimal digits chars[offset .. offset+length-1].
	 * @throws NumberFormatException if there are no digits, a character is
	 *         not a digit or the value does not fit an int
	 */
	public static int parseInt(char[] chars, int offset, int length) {
		if (length <= 0) {
			throw new NumberFormatException();
		}
		long value = 0;
		for (int i = offset; i < offset + length; i++) {
			char ch = normalize(chars[i]);
			if (ch < '0' || ch > '9') {
				throw new NumberFormatException(new String(chars, offset, length));
			}
			value = value * 10 + (ch - '0');
			if (value > Integer.MAX_VALUE) {
				throw new NumberFormatException(new String(chars, offset, length));
			}
		}
		return (int) value;
	}
}
