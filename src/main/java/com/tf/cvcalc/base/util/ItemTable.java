package com.tf.cvcalc.base.util;

import java.util.Vector;

/**
 * A table of items addressed by index in which equal items are stored once:
 * adding an item equal to a stored one returns the stored one's index.
 */
public class ItemTable {

	private Vector items = new Vector();

	/**
	 * Adds the item unless an equal one is stored.
	 * @return the index of the item, or of the equal one already stored
	 */
	public int add(TableItem item) {
		int index = items.indexOf(item);
		if (index == -1) {
			items.addElement(item);
			index = items.size() - 1;
		}
		return index;
	}

	public TableItem get(int index) {
		return (TableItem) items.elementAt(index);
	}

	public int size() {
		return items.size();
	}

	/** Returns the stored items in index order. */
	public TableItem[] getItems() {
		TableItem[] array = new TableItem[items.size()];
		items.copyInto(array);
		return array;
	}
}
