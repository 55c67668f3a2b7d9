package com.tf.cvcalc.base.formula;

/**
 * An error value of a formula or a cell (#NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A),
 * also carried by error references. The kind code of a value is its error index 0..6.
 */
public interface ErrorValue {

	/** the error index for each position in the tables, by position */
	byte[] ERROR_CODES = { 0, 1, 2, 3, 4, 5, 6 };

	/** the table position for each kind code, by kind code */
	byte[] KIND_INDEX = { 0, 1, 2, 3, 4, 5, 6 };

	/** the display text of each error, by table position */
	char[][] ERROR_NAMES = {
		"#NULL!".toCharArray(),
		"#DIV/0!".toCharArray(),
		"#VALUE!".toCharArray(),
		"#REF!".toCharArray(),
		"#NAME?".toCharArray(),
		"#NUM!".toCharArray(),
		"#N/A".toCharArray()
	};

	/**
	 * Returns the kind code of this value.
	 */
	byte getKindCode();

	/**
	 * Returns the error index 0..6 of this value.
	 */
	byte getCode();

	/**
	 * Returns the display text of this value.
	 */
	String getText();
}
