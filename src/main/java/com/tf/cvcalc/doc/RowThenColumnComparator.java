package com.tf.cvcalc.doc;

import java.util.Comparator;

/**
 * Compares ranges. They will be ordered first by row span, then by column span. The <i>less than</i>
 * meaning of this comparator is actually <i>before</i>.
 */
class RowThenColumnComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        CellRange r1 = (CellRange) o1;
        CellRange r2 = (CellRange) o2;
        int value = 0;

        if (r1.getRowSpan() > r2.getRowSpan()) {
            value = 1;
        } else if (r1.getRowSpan() == r2.getRowSpan()) {
            if (r1.getColumnSpan() > r2.getColumnSpan()) {
                value = 1;
            } else if (r1.getColumnSpan() < r2.getColumnSpan()) {
                value = -1;
            }
        } else {
            value = -1;
        }

        return value;
    }
}
