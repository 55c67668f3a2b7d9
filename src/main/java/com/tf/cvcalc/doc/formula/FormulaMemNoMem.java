package com.tf.cvcalc.doc.formula;

/**
 * This token handles the "MemNoMem" pseudo-op.
 */
public class FormulaMemNoMem extends MemBaseToken implements FormulaRangeRef {

    /** build with no-arg default */
    public FormulaMemNoMem() {
        super((byte) 40);
    }

    /** one-arg, specify type */
    public FormulaMemNoMem(byte ptgType) {
        super(ptgType);
    }

    /** build with default type and an initial size */
    public FormulaMemNoMem(int initialSize) {
        this((byte) 40, initialSize);
    }

    /** two-arg, specify type */
    public FormulaMemNoMem(byte ptgType, int initialSize) {
        super(ptgType, initialSize);
    }

    /** token name */
    @Override
    protected String getTypeName() {
        return "MemNoMem";
    }
}
