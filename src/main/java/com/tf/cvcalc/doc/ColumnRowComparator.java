/*
 * Orders CellRange objects by first column, then by first row, casting both raw arguments so any
 * other type throws ClassCastException.
 */
package com.tf.cvcalc.doc;

import java.util.Comparator;

/** Used for sorting CellRange objects along columns and then rows. */
class ColumnRowComparator
  implements Comparator
{
  public int compare(Object o1, Object o2) {
    CellRange range1 = (CellRange)o1;
    CellRange range2 = (CellRange)o2;
    if (range1.getFirstColumn()>range2.getFirstColumn()) return 1;
    if (range1.getFirstColumn()<range2.getFirstColumn()) return -1;
    if (range1.getFirstRow()>range2.getFirstRow()) return 1;
    if (range1.getFirstRow()<range2.getFirstRow()) return -1;
    // Zero means the same top-left corner; differing last rows or columns are not considered.
    return 0;
  }
}
