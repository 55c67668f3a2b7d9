package com.tf.cvcalc.doc;

import com.tf.cvcalc.doc.util.CellData;

/**
 * Style record of a blank cell; it holds no text.
 * 
 * @see CellFormat
 * */

public class BlankReference extends StyleRecord {

	/**
	 * Constructor to create the record with a workbook and a style index
	 */
	public BlankReference(Workbook workbook, short styleIndex) {
		super(workbook, styleIndex);
	}
	
	protected BlankReference(BlankReference other) {
		super(other);
	}
	
	@Override
	public Object clone() {
		return new BlankReference(this);
	}
			
	/**
	 * Returns the short value 
	 */
	@Override
	public short getShortValue() {
		return 0;
	}
	
	/**
	 * Always true for this record.
	 */
	@Override
	public final boolean isBlank() {
		return true;
	}

	/**
	 * Clears the options of this record and then applies the style.
	 */
	@Override
    public final CellData derive(Workbook workbook, int value, short architecture, boolean valueCopied) {
		
		clearOptions(workbook, value);
		return applyXf(workbook, architecture, valueCopied);
	}

	/**
	 * Returns an empty character array. 
	 */
 	public final char [] getChars(Workbook workbook) {
		char[] rebuilt = new char[0];
		return rebuilt;
	}
	
	protected final CellData self() {
		return this;
	}
}
