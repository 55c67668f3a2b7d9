/*
 * Declares the contract for one cell's contents. It offers type checks, typed getters, text
 * rendering and setters that overwrite the stored value. Most getters and setters take the owning
 * Workbook, and most setters also take a short style index (xfid).
 */
package com.tf.cvcalc.doc.util;

import com.tf.cvcalc.base.util.PublicCloneable;
import com.tf.cvcalc.doc.CVSheet;
import com.tf.cvcalc.doc.Workbook;

/**
 * The data of a single cell as held by a CellArray.
 */
public interface CellData extends PublicCloneable {

    /**
     * Derive this cell into a new CellData type.
     */
    CellData derive(Workbook s, int do_what, short xfid, boolean do_whole);
    
	public boolean isBlank();
	
	public boolean isString();
	
	public boolean isBoolean();
	
	public boolean isError();
	
	public boolean isNumeric();
	
	public boolean isArray();
	
	public boolean isFormula();
	
	public short getShortValue();
	
	public short getXfIndex();
	
	public String getString(Workbook s);
	
	public char[] getChars(Workbook s);
	
	public Object getValue(Workbook s);
	
	public boolean isTrue();	
	
	public byte getByteValue();
	
	public double getDoubleValue();
	
	public String toDisplayString(Workbook s);
	
	public String toStringWith(Workbook wk, boolean withEqual);
	
	public byte[] getBytes();
	
	public int getIntValue();
	
	// input methods
	public void setShort(Workbook s, short value);
	
	public void setBoolean(Workbook s, boolean value, short xfid);
	
	public void setByte(Workbook s, byte value, short xfid);
	
	public void setInt(Workbook s, int value, short xfid);
	
	public void setDouble(Workbook s, double value, short xfid);
	
	/**
	 * Stores a formula given as a byte array together with its cached result as a long, the cell's
	 * sheet, row and column, and a byte flag for array formulas.
	 */
	public void setFormulaWithLong(Workbook s, CVSheet sheet, int row, int col, byte[] f,
		long value, byte isArray, short xfid) ;

	/**
	 * Same as the long variant, but the cached formula result is passed as a String.
	 */
	public void setFormulaWithString(Workbook s, CVSheet sheet, int row, int col, byte[] f,
		String value, byte isArray, short xfid);
	
	/**
	 * Clears the value while still taking a style index.
	 */
	public void setEmpty(Workbook s, short xfid);
	
	public void setIndexed(Workbook s, int row, short xfid);
	
}
