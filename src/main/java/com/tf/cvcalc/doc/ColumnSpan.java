package com.tf.cvcalc.doc;

/**
 * A range that spans only one column.
 */
public interface ColumnSpan extends CellRegion {

    /**
     * @return the column affected by this range.
     */
    public short getColumn();

    /**
     * @return the row index where this range starts.
     */
    public int getStartBound(IndexMapper bounds);

    /**
     * @return the row index where this range ends.
     */
    public int getEndBound(IndexMapper bounds);

    /**
     * @param row the row to be tested.
     * @return true if <i>row</i> is in the range, false otherwise.
     */
    public boolean contains(int row, IndexMapper bounds);

    public boolean isEmpty();
}
