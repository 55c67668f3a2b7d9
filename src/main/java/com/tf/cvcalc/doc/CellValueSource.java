package com.tf.cvcalc.doc;

/**
 * Gives access to the value of a cell by its coordinates.
 */
public interface CellValueSource {

    /**
     * Returns the value of the cell located at the coordinates specified.
     */
    Object getValueAt(int column, int row);

    byte getKind();
    byte getFlags();
    boolean isEditable();

    short DEFAULT_SIZE = 128;
}
