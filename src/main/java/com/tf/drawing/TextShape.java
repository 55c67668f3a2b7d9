package com.tf.drawing;

/**
 * A shape that shows text.
 */
public class TextShape extends Shape {

	/** Key of the flag that makes the shape grow to fit its text. */
	public static final PropertyKey AUTO_FIT = new PropertyKey("ShapeProperty", "AutoFit", Boolean.TRUE);

	/** Sets whether the shape grows to fit its text. */
	public void setAutoFit(boolean autoFit) {
		setProperty(AUTO_FIT, Boolean.valueOf(autoFit));
	}
}
