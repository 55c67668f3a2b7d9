package com.tf.drawing;

import java.util.EventListener;

/**
 * Listens to the changes of a shape.
 */
public interface ShapeChangeListener extends EventListener {

	/**
	 * Called after a shape changed.
	 *
	 * @param event the change
	 */
	void shapeChanged(ShapeChangeEvent event);
}
