package com.tf.drawing;

/**
 * How a shape is filled.
 */
public class FillFormat {

	private DrawingColor color;

	/** Sets the fill colour. */
	public void setColor(DrawingColor color) {
		this.color = color;
	}
}
