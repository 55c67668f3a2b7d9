/*
 * Stores a cell range as int rows and columns narrowed to short, and returns them through the
 * CellRange2 getters.
 */
package com.tf.cvcalc.doc;

public class CellRange3 extends CellRange2 {
	
    private int row1;
    private int row2;
    private short col1;
    private short col2;

    public CellRange3(int row1, int column1, int row2, int column2) {
        this.row1 = row1;
        this.row2 = row2;
        // The short cast wraps column indexes above 32767; for example, 40000 becomes -25536.
        this.col1 = (short) column1;
        this.col2 = (short) column2;
    }

	public int getFirstRow() {
		return row1;
	}

	public int getLastRow() {
		return row2;
	}

	public int getFirstColumn() {
		return col1;
	}

	public int getLastColumn() {
		return col2;
	}
}
