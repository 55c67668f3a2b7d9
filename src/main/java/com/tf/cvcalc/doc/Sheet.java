package com.tf.cvcalc.doc;

/**
 * Size limits of a sheet.
 */
public interface Sheet {

	/**
	 * Returns the index of the last column.
	 * @return an index of the last column.
	 */
	public short getMaxCol();
	
	/** 
	 * Returns the index of the last row.
	 * @return an index of the last row.
	 */
	public int getMaxRow();
}
