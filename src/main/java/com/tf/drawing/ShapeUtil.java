package com.tf.drawing;

import java.util.Map;

/**
 * Helpers for shape properties.
 */
public final class ShapeUtil {

	private ShapeUtil() {
	}

	/**
	 * Copies every property of one map into another.
	 *
	 * @param source property keys to values
	 * @param target the map that receives them
	 */
	public static void copyProperties(Map source, Map target) {
		target.putAll(source);
	}
}
