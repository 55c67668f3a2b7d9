package com.tf.drawing;

/**
 * How a shape shows its text.
 */
public class TextFormat {

	private boolean enabled;

	/** Sets whether the shape shows text. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
