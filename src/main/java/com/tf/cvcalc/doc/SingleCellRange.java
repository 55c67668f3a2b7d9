package com.tf.cvcalc.doc;

public class SingleCellRange extends CellAccessor {

    private int column;
    private short row;

    SingleCellRange(int column, int row) {
        this.column = column;
        this.row = (short)row;
    }

    /**
     * Returns the first column
     */
    public int getFirstRow() {
        return column;
    }

    /**
     * Returns the last column
     */
    public int getLastRow() {
        return column;
    }

    /**
     * Returns the first row
     */
    public int getFirstColumn() {
        return row;
    }

    /**
     * Returns the last row
     */
    public int getLastColumn() {
        return row;
    }
}
