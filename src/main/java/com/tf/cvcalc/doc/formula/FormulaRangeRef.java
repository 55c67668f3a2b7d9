package com.tf.cvcalc.doc.formula;

/**
 * An operand of a formula whose ptg code carries the class bits 0x60
 * (reference, value or array class): references, regions and tokens.
 */
public interface FormulaRangeRef {

    public byte getTokenClass();

    public void setTokenClass(byte ptg);

    public void setReferenceClass();

    public void setValueClass();

    public boolean isValueClass();

    public boolean isReferenceClass();

    public boolean isArrayClass();
}
