package com.tf.drawing;

/**
 * Something that holds shapes (a sheet, a group) and finds them by id.
 */
public interface ShapeContainer {

	/**
	 * Finds a shape by its id, also inside the groups held.
	 *
	 * @param key the shape id
	 * @return the shape, or <code>null</code>
	 */
	Shape findShapeByKey(long key);
}
