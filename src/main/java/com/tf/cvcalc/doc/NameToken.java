/*
 * Holds a cell error as a one-byte code on top of a style record, and always reports itself as an
 * error. Its value and text are rebuilt from that code through ErrorFactory on each read. After
 * construction, setByte is the one method that changes the code.
 */
package com.tf.cvcalc.doc;

import com.tf.cvcalc.base.formula.ErrorFactory;

public class NameToken extends StyleRecord {

    private byte code;

    public NameToken(Workbook book, byte b, short style) {
        super(book, style);
        code = b;
    }

    /**
     * Copies both the style state handled by StyleRecord and the error code.
     */
    protected NameToken(NameToken clone) {
        super(clone);
        this.code = clone.code;
    }

    @Override
    public short getShortValue() {
        // Fixed at 4 for every instance, whatever the stored code.
        return 4;
    }

    @Override
    public final boolean isError() {
        return true;
    }

    @Override
    public Object clone() {
        return new NameToken(this);
    }

    @Override
    public final Object getValue(Workbook book) {
        // A fresh lookup from the stored code on each call, so it follows the latest setByte.
        return ErrorFactory.fromCode(code);
    }

    @Override
    public final byte getByteValue() {
        return code;
    }

    @Override
    public final String getString(Workbook book) {
        return new String(ErrorFactory.toErrorChars(code));
    }

    @Override
    public final void setByte(Workbook book, byte value, short style) {
        // The style goes through the superclass setter first; the code is then stored as given.
        super.setShort(book, style);
        this.code = value;
    }

    public final char[] getChars(Workbook book) {
        return ErrorFactory.toErrorChars(code);
    }
}
