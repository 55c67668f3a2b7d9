package com.tf.drawing;

/**
 * The key of a shape property: a name within a name space, with the value a shape
 * reports while the property is not set. Keys with the same name space and name are equal.
 */
public class PropertyKey {

	private String nameSpace;

	private String name;

	private Object defaultValue;

	/**
	 * Creates a key without a default value.
	 *
	 * @param nameSpace the name space of the key
	 * @param name the name of the key
	 */
	public PropertyKey(String nameSpace, String name) {
		this(nameSpace, name, null);
	}

	/**
	 * Creates a key with a default value.
	 *
	 * @param nameSpace the name space of the key
	 * @param name the name of the key
	 * @param defaultValue the value of the property while it is not set
	 */
	public PropertyKey(String nameSpace, String name, Object defaultValue) {
		this.nameSpace = nameSpace;
		this.name = name;
		this.defaultValue = defaultValue;
	}

	/** Returns the value of the property while it is not set. */
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof PropertyKey)) {
			return false;
		}
		PropertyKey other = (PropertyKey) obj;
		return nameSpace.equals(other.nameSpace) && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return nameSpace.hashCode() * 31 + name.hashCode();
	}

	@Override
	public String toString() {
		return nameSpace + ":" + name;
	}
}
