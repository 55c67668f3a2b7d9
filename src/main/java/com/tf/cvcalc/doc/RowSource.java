/*
 * Declares a table whose entries can be fetched as cell rows by index.
 */
package com.tf.cvcalc.doc;

public interface RowSource extends IndexedTable {
    CellRow getRow(int index);
}
