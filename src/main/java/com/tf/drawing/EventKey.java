package com.tf.drawing;

/**
 * The kind of a shape change (selection, bounds); listeners register for one kind.
 * Keys are compared by identity.
 */
public final class EventKey {

	private String name;

	/**
	 * Creates a key.
	 *
	 * @param name the name of the change
	 */
	public EventKey(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
