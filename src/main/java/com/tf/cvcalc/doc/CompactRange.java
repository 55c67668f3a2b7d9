package com.tf.cvcalc.doc;

/**
 * A range kept in short and byte fields to keep memory use low.
 */
public class CompactRange extends CellRange2 {

    private short firstColumn, lastColumn;

    private byte firstRow, lastRow;

    CompactRange(int sc, int sr, int ec, int er) {
        firstColumn = (short) sc;
        lastColumn = (short) ec;
        firstRow = (byte) sr;
        lastRow = (byte) er;
    }

    public int getFirstRow() {
        return firstColumn & 0xffff;
    }

    public int getFirstColumn() {
        return firstRow & 0xff;
    }

    public int getLastRow() {
        return lastColumn & 0xffff;
    }

    public int getLastColumn() {
        return lastRow & 0xff;
    }
}
