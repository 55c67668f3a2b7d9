package com.tf.cvcalc.doc;

/**
 * A compact range bound to a single column.
 */
public class ColumnRange extends CompactRange implements ColumnSpan {

    private short column;

    /**
     * Creates a new column range.
     * 
     * @param column the column this range belongs to.
     * @param sc the first column of the range.
     * @param ec the last column of the range.
     * @param sr the first row of the range.
     * @param er the last row of the range.
     */
    ColumnRange(int column, int sc, int ec, int sr, int er) {
        super(sc, ec, sr, er);
        this.column = (short) column;
    }

    /**
     * @return the column affected by this range.
     */
    public short getColumn() {
        return this.column;
    }

    /**
     * @return the row index where this range starts.
     */
    public int getStartBound(IndexMapper bounds) {
        return bounds.getMinIndex(getColumn());
    }

    /**
     * @return the row index where this range ends.
     */
    public int getEndBound(IndexMapper bounds) {
        return bounds.getMaxIndex(getColumn());
    }

    /**
     * @param row the row to be tested.
     * @return true if <i>row</i> is in the range, false otherwise.
     */
    public boolean contains(int row, IndexMapper bounds) {
        if (getStartBound(bounds) <= row && row <= getEndBound(bounds)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isEmpty() {
        return false;
    }

    /**
     * Tests if this range and the specified one intersect. Only ranges on the same column can
     * intersect.
     */
    public boolean intersects(CellRegion range) {

        // if the other isn't a column range or if they aren't in the same column, then don't
        // intersect
        if (range instanceof ColumnSpan && ((ColumnSpan) range).getColumn() == getColumn()) {
            return super.intersects(range);
        }

        return false;
    }

    /**
     * Compares this object to the src range and returns true if both of them denotes the same
     * range, otherwise false.
     */
    public boolean equals(Object src) {
        if (src instanceof ColumnSpan) {
            ColumnSpan csrc = (ColumnSpan) src;

            if (csrc.getColumn() == getColumn()) {
                return super.equals(csrc);
            }
        }

        return false;
    }
}
