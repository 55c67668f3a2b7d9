package com.tf.cvcalc.base.format;

/**
 * Searches in the characters of a number format code.
 */
public class StringSearch {
	/** True when the word (ignoring case, as format codes do) starts at the given index. */
	public static boolean matchesAt(char[] chars, int index, String word) {
		if (index < 0 || index + word.length() > chars.length)
			return false;
		for (int i = 0; i < word.length(); i++) {
			if (Character.toLowerCase(chars[index + i]) != Character.toLowerCase(word.charAt(i)))
				return false;
		}
		return true;
	}

	/** Returns the index of the closing character from the given index on, or -1. */
	public static int indexOfClosing(char[] chars, int from, char closing) {
		for (int i = Math.max(0, from); i < chars.length; i++) {
			if (chars[i] == closing)
				return i;
		}
		return -1;
	}
}
