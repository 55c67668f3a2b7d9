package com.tf.cvcalc.doc;

/**
 * Implementation of Sheet with fixed limits.
 */
public class MaxLimits implements Sheet {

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
     * @see com.tf.cvcalc.doc.Sheet#getMaxRow()
     */
    public int getMaxRow() {
        return 0xfffff;
    }

    /**
     * @see com.tf.cvcalc.doc.Sheet#getMaxCol()
     */
    public short getMaxCol() {
        return 0x3fff;
    }
}
