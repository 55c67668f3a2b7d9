package com.tf.drawing;

import java.util.EventObject;

/**
 * Tells that a shape was added to or removed from a {@link ShapeList}.
 */
public class ShapeListEvent extends EventObject {

	/** The shape was added. */
	public static final int ADDED = 0;

	/** The shape was removed. */
	public static final int REMOVED = 1;

	private Shape shape;

	private int type;

	/**
	 * Creates an event.
	 *
	 * @param source the list
	 * @param shape the shape added or removed
	 * @param type {@link #ADDED} or {@link #REMOVED}
	 */
	public ShapeListEvent(ShapeList source, Shape shape, int type) {
		super(source);
		this.shape = shape;
		this.type = type;
	}

	/** Returns the shape added or removed. */
	public Shape getShape() {
		return shape;
	}

	/** Returns {@link #ADDED} or {@link #REMOVED}. */
	public int getType() {
		return type;
	}
}
