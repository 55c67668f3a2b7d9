package com.tf.cvcalc.base.util;

import java.util.Vector;

/**
 * A list of elements addressed by index. Adding an element equal to one
 * already in the list returns the index of that one instead of adding it again.
 */
public class IndexedList {

	private Vector elements = new Vector();

	/**
	 * Adds the element unless an equal one is present.
	 * @return the index of the element, or of the equal one already in the list
	 */
	public int add(ListElement element) {
		int index = elements.indexOf(element);
		if (index == -1) {
			elements.addElement(element);
			index = elements.size() - 1;
		}
		return index;
	}

	/** Returns the element at the index. */
	public ListElement get(int index) {
		return (ListElement) elements.elementAt(index);
	}

	/** Returns the element at the index, or null if the index is outside the list. */
	public ListElement getItem(int index) {
		if (index < 0 || index >= elements.size()) {
			return null;
		}
		return (ListElement) elements.elementAt(index);
	}

	public int size() {
		return elements.size();
	}

	/** Returns the number of elements (the same as {@link #size()}). */
	public int getCount() {
		return elements.size();
	}

	public ListElement[] toArray() {
		ListElement[] array = new ListElement[elements.size()];
		elements.copyInto(array);
		return array;
	}
}
