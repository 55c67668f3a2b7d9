package com.tf.cvcalc.base.format;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The workbook's font pool: the {@link Style} font records that cell formats and
 * rich text runs refer to by index. Equal fonts share one index. A new pool
 * holds the default font (Arial, 10 points) at index 0.
 */
public class FormatPool {
	/** Name of the default font. */
	public static final String DEFAULT_FONT_NAME = "Arial";
	/** Size in points of the default font. */
	public static final int DEFAULT_FONT_SIZE = 10;

	private Vector fonts = new Vector();
	private Hashtable indexes = new Hashtable();

	public FormatPool() {
		add(new Style(DEFAULT_FONT_NAME, DEFAULT_FONT_SIZE, (byte) 0, false, false, (byte) 0, false, (byte) 0));
	}

	/** Returns the font at the given index. */
	public final Style get(int index) {
		return (Style) fonts.elementAt(index);
	}

	/** Returns the number of fonts in the pool. */
	public final int size() {
		return fonts.size();
	}

	/** Returns the index of a font equal to the given one, adding a copy when the pool has none. */
	public final int indexOf(Style font) {
		Integer index = (Integer) indexes.get(font);
		if (index != null)
			return index.intValue();
		return add((Style) font.clone());
	}

	/** Adds a font to the pool (or finds an equal one) and returns its index. */
	public final int addStyle(Style font) {
		return indexOf(font);
	}

	/** Returns the name of the pool's default font, the one new fonts are based on. */
	public final String getFontTable() {
		return get(0).getName();
	}

	private int add(Style font) {
		int index = fonts.size();
		fonts.addElement(font);
		indexes.put(font, new Integer(index));
		return index;
	}
}
