package com.tf.drawing;

import java.util.HashMap;
import java.util.Map;

/**
 * The property bag of a shape: values stored under {@link PropertyKey}s, and the keys
 * of the formats a shape carries.
 */
public class ShapeBase implements Cloneable {

	/** Key of the shape's {@link FillFormat}. */
	public static final PropertyKey FILL_FORMAT = new PropertyKey("ShapeProperty", "FillFormat");

	/** Key of the shape's {@link LineFormat}. */
	public static final PropertyKey LINE_FORMAT = new PropertyKey("ShapeProperty", "LineFormat");

	/** Key of the shape's {@link ShadowFormat}. */
	public static final PropertyKey SHADOW_FORMAT = new PropertyKey("ShapeProperty", "ShadowFormat");

	/** Key of the shape's {@link TextFormat}. */
	public static final PropertyKey TEXT_FORMAT = new PropertyKey("ShapeProperty", "TextFormat");

	private HashMap properties = new HashMap();

	/**
	 * Returns the value stored under the key, or the key's default value when none is stored.
	 *
	 * @param key the property key
	 * @return the value
	 */
	public Object getProperty(PropertyKey key) {
		if (properties.containsKey(key)) {
			return properties.get(key);
		}
		return key.getDefaultValue();
	}

	/**
	 * Returns the property as a boolean: <code>true</code> only for a <code>Boolean.TRUE</code> value.
	 *
	 * @param key the property key
	 * @return the value
	 */
	public boolean getBooleanProperty(PropertyKey key) {
		return Boolean.TRUE.equals(getProperty(key));
	}

	/**
	 * Stores a value under the key.
	 *
	 * @param key the property key
	 * @param value the value
	 */
	public void setProperty(PropertyKey key, Object value) {
		properties.put(key, value);
	}

	/**
	 * Removes the value stored under the key.
	 *
	 * @param key the property key
	 */
	public void removeProperty(PropertyKey key) {
		properties.remove(key);
	}

	/**
	 * Replaces all properties with the entries of the map.
	 *
	 * @param map property keys to values
	 */
	public void setProperties(Map map) {
		properties.clear();
		properties.putAll(map);
	}

	/**
	 * Returns a copy of the same class with its own property map holding the same values.
	 *
	 * @return the copy
	 */
	public ShapeBase copy() {
		try {
			ShapeBase copy = (ShapeBase) super.clone();
			copy.properties = new HashMap(properties);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}
}
