package com.tf.cvcalc.doc;

/**
 * Implementation of SheetBounds with fixed limits.
 */
public class MaxLimits implements SheetBounds {

    /**
     * Shared instance.
     */
    public static final MaxLimits INSTANCE = new MaxLimits();

    /**
     * To prevent external instancing.
     */
    private MaxLimits() {
        // do nothing
    }

    /**
     * @see com.tf.cvcalc.doc.SheetBounds#getMaxCol()
     */
    public int getMaxCol() {
        return 0xfffff;
    }

    /**
     * @see com.tf.cvcalc.doc.SheetBounds#getMaxRow()
     */
    public short getMaxRow() {
        return 0x3fff;
    }
}
