package com.tf.cvcalc.doc;

import java.util.Comparator;

/**
 * Compares ranges by their first column. The <i>less than</i> meaning of this comparator is
 * actually <i>before</i>.
 */
class StartColumnComparator implements Comparator {

    public int compare(Object range1, Object range2) {
        CellRange r1 = (CellRange) range1;
        CellRange r2 = (CellRange) range2;
        int result = 0;

        if (r1.getFirstColumn() > r2.getFirstColumn()) {
            result = 1;
        } else if (r1.getFirstColumn() < r2.getFirstColumn()) {
            result = -1;
        }

        return result;
    }
}
