/*
 * Represents a number constant in a formula as ptg code 31 followed by the value as an 8-byte
 * double.
 */
package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.base.format.NumberText;

/**
 * 'num' token (tNum): a number constant stored as an 8-byte double.
 */
public class LongValueToken extends NumberToken {

    public LongValueToken(double value) {
        super((byte) 31, value);
    }

    @Override
    protected String getTypeName() {
        return "Num";
    }

    @Override
    public void write(FormulaWriter writer) {
        super.write(writer);
        // The double goes after the bytes the base token writes, which is why getSize adds 8 to
        // the base size.
        writer.writeDouble(getValue());
    }

    @Override
    public short getSize() {
        return (short) (super.getSize() + 8);
    }

    public String getText() {
        return new NumberText(getValue(), false).getText();
    }
}
