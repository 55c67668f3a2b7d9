package com.tf.drawing;

/**
 * How the outline of a shape is drawn.
 */
public class LineFormat {

	private DrawingColor color;

	/** Sets the line colour. */
	public void setColor(DrawingColor color) {
		this.color = color;
	}
}
