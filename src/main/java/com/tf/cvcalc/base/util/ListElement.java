package com.tf.cvcalc.base.util;

/**
 * An element of an {@link IndexedList}; elements are found by equals() and copied by clone().
 */
public abstract class ListElement implements Cloneable {

	@Override
	public abstract Object clone();
}
