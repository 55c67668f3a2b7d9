package com.tf.drawing;

import java.util.EventListener;

/**
 * Listens to the shapes added to and removed from a shape list.
 */
public interface ShapeListListener extends EventListener {

	/**
	 * Called after a shape was added or removed.
	 *
	 * @param event the change
	 */
	void shapeListChanged(ShapeListEvent event);
}
