package com.tf.cvcalc.doc;

/**
 * Holds start and end rows and columns.
 *
 *
 */
public class CellBounds {
    private short startRow;
    private short startCol;
    private short endRow;
    private short endCol;

    public final short getStartRow() { return startRow; }
    public final void setStartRow(short startRow) { this.startRow = startRow; }
    public final short getStartCol() { return startCol; }
    public final void setStartCol(short startCol) { this.startCol = startCol; }
    public final short getEndRow() { return endRow; }
    public final void setEndRow(short endRow) { this.endRow = endRow; }
    public final short getEndCol() { return endCol; }
    public final void setEndCol(short endCol) { this.endCol = endCol; }

    /**
     * Clears row info for start and end
     */
    public void resetRows() {
        endRow = startRow = 0;
    }

    /**
     * Clears col info for start and end
     */
    public void resetCols() {
        endCol = startCol = 0;
    }
}
