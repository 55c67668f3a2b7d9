package com.tf.cvcalc.doc.formula;

/**
 * Exception is thrown when illegal access is attempted.
 */
public class ByteRangeException extends Exception {

	// data throws when illegal access occurs.
	byte[] data;

	/**
	 * Index where processing began when exception occurs.
	 */
	private int beginIndex;

	/**
	 * Index where processing end when exception occurs.
	 */
	private int endIndex;

	/**
	 * Constructor with setting cause.
	 */
	public ByteRangeException(Throwable cause, String description, int startIndex, int length,
			byte[] data) {
		super(description, cause);
		this.beginIndex = startIndex;
		this.endIndex = length;
		this.data = data;
	}

	/**
	 * Constructor with setting description.
	 */
	public ByteRangeException(String description, int startIndex, int length, byte[] data) {
		super(description);
		this.beginIndex = startIndex;
		this.endIndex = length;
		this.data = data;
	}

	/**
	 * @return whether data is set
	 */
	public final boolean hasData() {
		return data != null;
	}

	/**
	 * @return beginIndex
	 */
	public final int getBeginIndex() {
		return beginIndex;
	}

	/**
	 * @return endIndex
	 */
	public final int getEndIndex() {
		return endIndex;
	}

	/**
	 * @return data
	 */
	public final byte[] getData() {
		return data;
	}

	/**
	 * This returns String type information.
	 */
	public String toString() {
		String res = "BeginIndex=" + beginIndex + ", EndIndex=" + endIndex;
		return res;
	}
}
