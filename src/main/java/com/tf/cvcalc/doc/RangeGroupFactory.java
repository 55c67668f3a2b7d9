package com.tf.cvcalc.doc;

/**
 * Creates objects that iterate over multiple cell ranges.
 */
public class RangeGroupFactory {

    private RangeGroupFactory() {
        // do nothing
    }

    /**
     * Creates an iterator that loops over the elements of a group of ranges.
     */
    public static RangeIterator create(CVSheet sheet, CellRange[] ranges) {
        return new RangeIterator(sheet, ranges);
    }
}
