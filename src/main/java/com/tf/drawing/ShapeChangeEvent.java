package com.tf.drawing;

import java.util.EventObject;

/**
 * Tells that a shape changed: the shape, the kind of change and the new value.
 */
public class ShapeChangeEvent extends EventObject {

	private EventKey key;

	private Object newValue;

	/**
	 * Creates an event.
	 *
	 * @param source the shape that changed
	 * @param key the kind of change
	 * @param newValue the new value
	 */
	public ShapeChangeEvent(Shape source, EventKey key, Object newValue) {
		super(source);
		this.key = key;
		this.newValue = newValue;
	}

	/** Returns the kind of change. */
	public EventKey getKey() {
		return key;
	}

	/** Returns the new value. */
	public Object getNewValue() {
		return newValue;
	}
}
