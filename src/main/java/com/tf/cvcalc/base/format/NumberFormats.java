package com.tf.cvcalc.base.format;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The workbook's table of cell format records ({@link Cell}, the XF records).
 * Cells refer to a format by its index here; equal formats share one index.
 * A new table holds the default format at index 0.
 */
public class NumberFormats {
	private Vector formats = new Vector();
	/** First index of each distinct format, to find equal formats quickly. */
	private Hashtable indexes = new Hashtable();

	public NumberFormats() {
		add(new Cell());
	}

	/** Returns the format at the given index. */
	public final Cell get(int index) {
		return (Cell) formats.elementAt(index);
	}

	/** Returns the number of formats in the table. */
	public final int size() {
		return formats.size();
	}

	/**
	 * Returns the index of a format equal to the given one, adding a copy of it
	 * when the table has none.
	 */
	public final int indexOf(Cell format) {
		Integer index = (Integer) indexes.get(format);
		if (index != null)
			return index.intValue();
		return add((Cell) format.clone());
	}

	/**
	 * Returns the index of a format equal to the given one other than
	 * <code>avoid</code>, adding the format when there is none, so that a cell
	 * can carry the format on its own instead of inheriting it from its row.
	 */
	public final int addFormat(Cell format, short avoid) {
		for (int i = 0; i < formats.size(); i++) {
			if (i != avoid && formats.elementAt(i).equals(format))
				return i;
		}
		return add(format);
	}

	private int add(Cell format) {
		int index = formats.size();
		formats.addElement(format);
		if (!indexes.containsKey(format))
			indexes.put(format, new Integer(index));
		return index;
	}
}
