package com.tf.drawing;

/**
 * The shadow of a shape.
 */
public class ShadowFormat {

	private DrawingColor color;

	private DrawingColor secondaryColor;

	/** Sets the shadow colour. */
	public void setColor(DrawingColor color) {
		this.color = color;
	}

	/** Sets the second shadow colour. */
	public void setSecondaryColor(DrawingColor secondaryColor) {
		this.secondaryColor = secondaryColor;
	}
}
