package com.tf.cvcalc.doc.formula;

/**
 * This interface exists to allow for a consistent access of the sheetIndex of
 * different formula parts.
 */
public interface SheetIndexed {
	
	/**
	 * Returns the sheetIndex for this SheetIndexed formula part.
	 * @return the sheetIndex for this SheetIndexed formula part
	 */
	public int getSheetIndex();
	
	/**
	 * Sets the sheet index to the given value.
	 * 
	 * @param sheetIndex the value the sheet index shall be set to
	 */
	public void setSheetIndex(int sheetIndex);
}
