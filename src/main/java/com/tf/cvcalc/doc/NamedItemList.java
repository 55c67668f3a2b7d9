/*
 * IndexedList whose entries are cast to NamedBlob for lookup by name.
 */
package com.tf.cvcalc.doc;

/**
 * A list of named items.
 */
public class NamedItemList extends com.tf.cvcalc.base.util.IndexedList {

	public final int count() {
		return size();
	}

	public final int indexOfName(String name) {
		for (int i = 0; i < size(); i += 1) {
			// Linear scan: the first matching entry wins, otherwise -1 is returned.
			if (((NamedBlob)get(i)).getName().equals(name)) {
				return i;
			}
		}

		return -1;
	}
}
