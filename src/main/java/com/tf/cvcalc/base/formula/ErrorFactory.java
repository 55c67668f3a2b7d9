package com.tf.cvcalc.base.formula;

/**
 * The error value that formulas evaluate to, by error index 0..6
 * (#NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM!, #N/A), and the conversions
 * between error indexes, the BIFF error codes stored in formulas and cells, and error texts.
 */
public class ErrorFactory implements ErrorValue {

	/** the BIFF error code of each error, by error index */
	private static final byte[] BIFF_CODES = { 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };

	private final byte index;

	/**
	 * Constructs the error value of the given error index.
	 * 
	 * @param index the error index 0..6
	 */
	public ErrorFactory(byte index) {
		this.index = index;
	}

	public byte getKindCode() {
		return this.index;
	}

	public byte getCode() {
		return ERROR_CODES[KIND_INDEX[this.index]];
	}

	public char[] getChars() {
		return ERROR_NAMES[KIND_INDEX[this.index]];
	}

	public String getText() {
		return new String(getChars());
	}

	public boolean isSameType(ErrorValue other) {
		return other != null && other.getKindCode() == this.index;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ErrorValue && isSameType((ErrorValue) obj);
	}

	@Override
	public int hashCode() {
		return this.index;
	}

	@Override
	public String toString() {
		return getText();
	}

	/**
	 * Returns the error value of the given BIFF error code.
	 */
	public static ErrorFactory fromCode(byte code) {
		return new ErrorFactory(toErrorCode(code));
	}

	/**
	 * Returns the error index 0..6 of the given BIFF error code.
	 * 
	 * @throws IllegalArgumentException if the code is no BIFF error code
	 */
	public static byte toErrorCode(byte code) {
		for (byte i = 0; i < BIFF_CODES.length; i++) {
			if (BIFF_CODES[i] == code) {
				return i;
			}
		}
		throw new IllegalArgumentException("no error code: " + code);
	}

	/**
	 * Returns the BIFF error code of the given error index.
	 */
	public static byte valueOf(int index) {
		return BIFF_CODES[index];
	}

	/**
	 * Returns the BIFF error code of the given error text, such as "#DIV/0!".
	 * 
	 * @throws IllegalArgumentException if the text names no error
	 */
	public static byte toByte(String text) {
		ErrorFactory error = forName(text);
		if (error == null) {
			throw new IllegalArgumentException("no error text: " + text);
		}
		return BIFF_CODES[error.index];
	}

	/**
	 * Returns the error value of the given error text, ignoring case, or null if the text names no error.
	 */
	public static ErrorFactory forName(String text) {
		for (byte i = 0; i < ERROR_NAMES.length; i++) {
			if (new String(ERROR_NAMES[i]).equalsIgnoreCase(text)) {
				return new ErrorFactory(ERROR_CODES[i]);
			}
		}
		return null;
	}

	/**
	 * Returns the display text of the given BIFF error code.
	 */
	public static char[] toErrorChars(byte code) {
		return ERROR_NAMES[KIND_INDEX[toErrorCode(code)]];
	}

	/**
	 * Returns the display text of the given BIFF error code.
	 */
	public static String errorText(byte code) {
		return new String(toErrorChars(code));
	}
}
