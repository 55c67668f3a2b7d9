package com.tf.cvcalc.base.util;

/**
 * A mutable int used as a hash key: keys with the same value are equal,
 * so one instance can be reset with setValue() to look entries up.
 */
public class IntKey {

	private int value;

	public IntKey(int value) {
		this.value = value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof IntKey && ((IntKey) obj).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
