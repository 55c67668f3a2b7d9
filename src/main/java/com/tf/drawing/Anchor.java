package com.tf.drawing;

/**
 * The place of a shape in its container.
 */
public interface Anchor extends Cloneable {

	/**
	 * Takes the place of another anchor.
	 *
	 * @param source the anchor to copy
	 */
	void copyFrom(Anchor source);

	/**
	 * Tells whether this anchor and another one overlap.
	 *
	 * @param other the other anchor
	 * @return <code>true</code> when they overlap
	 */
	boolean intersects(Anchor other);

	/** Returns a copy of the anchor. */
	Object clone();
}
