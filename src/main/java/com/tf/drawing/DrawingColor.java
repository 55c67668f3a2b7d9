package com.tf.drawing;

/**
 * A colour of the drawing layer, as a packed colour value.
 */
public class DrawingColor {

	private int value;

	/**
	 * Creates a colour.
	 *
	 * @param value the packed colour value
	 */
	public DrawingColor(int value) {
		this.value = value;
	}
}
