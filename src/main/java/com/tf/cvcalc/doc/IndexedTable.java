/*
 * Read contract for an indexed table: per-index values, counts, flags, a row range and cell
 * objects.
 */
package com.tf.cvcalc.doc;

public interface IndexedTable {
   short getShortAt(int index);

   int getIntAt(int index);

   short getShortCount();

   int getCountAt(int index);

   int getFlagAt(int index);

   int getFirstRow();

   int getLastRow();

   Object getObjectAt(int row, int column);
}
