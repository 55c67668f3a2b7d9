package com.tf.cvcalc.doc;

/**
 * Something that can be protected against editing.
 */
public interface Protectable {

	/**
	 * Returns whether it is protected.
	 */
	boolean isProtected();

	/**
	 * Sets whether it is protected.
	 * @param value the new protection state
	 */
	void setProtected(boolean value);
}
