package com.tf.cvcalc.base.format;

import java.util.Hashtable;

/**
 * The workbook's number formats by id: the built-in formats of the
 * {@link FormatSet} and the custom format codes interned from id 164 on.
 */
public class FormatRegistry {
	private FormatSet formatSet;
	/** Entries by id (Integer to CellFormat). */
	private Hashtable entries = new Hashtable();
	/** Ids by format code (String to Integer). */
	private Hashtable ids = new Hashtable();
	private int nextId = FormatSet.FIRST_CUSTOM_ID;

	public FormatRegistry(FormatSet formatSet) {
		this.formatSet = formatSet;
		for (int id = 0; id < FormatSet.FIRST_CUSTOM_ID; id++) {
			if (formatSet.hasPattern(id))
				register(id, formatSet.getPattern(id));
		}
	}

	/** Returns the number format with the given id; an unknown id is General (id 0). */
	public final CellFormat getFormat(int id) {
		CellFormat entry = (CellFormat) entries.get(new Integer(id));
		return entry != null ? entry : (CellFormat) entries.get(new Integer(0));
	}

	/** Returns the id of a format code, adding it as a custom format when it is new. */
	public final short intern(String pattern) {
		Integer id = (Integer) ids.get(pattern);
		if (id != null)
			return id.shortValue();
		int newId = nextId++;
		formatSet.definePattern(newId, pattern);
		register(newId, pattern);
		return (short) newId;
	}

	/**
	 * Returns the decimals the format with the given id rounds to: -1 when it does
	 * not round (General, dates, text), -2 when it rounds in another way
	 * ({@link FormatSet#applyRounding}).
	 */
	public final int getFormatType(int id) {
		return formatSet.getDecimals(getFormat(id).getPattern());
	}

	private void register(int id, String pattern) {
		entries.put(new Integer(id), new CellFormat(id, pattern));
		if (!ids.containsKey(pattern))
			ids.put(pattern, new Integer(id));
	}
}
