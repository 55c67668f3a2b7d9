package com.tf.cvcalc.doc;

/**
 * Supplies the cell data of a given row.
 */
public interface ColumnSource extends CellValueSource {

    /**
     * @return The cell in the specified row.
     */
    public CellRow getCell(int row);
}
