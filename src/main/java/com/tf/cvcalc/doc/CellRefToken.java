/*
 * Yields -1 as its short value and ignores reset and flag changes.
 */
package com.tf.cvcalc.doc;

/**
 * A blank array-group token with empty text.
 */
class CellRefToken extends StyleRecord {

    /**
     * Zero-length array, so callers of getChars see no characters.
     */
    private char[] buffer = new char[0];

    CellRefToken(short optionFlags) {
        super(optionFlags);
    }

    @Override
    public short getShortValue() {
        return -1;
    }

    @Override
    public final boolean isBlank() {
        return true;
    }

    @Override
    public Object clone() {
        // Returns this instead of a copy, so every clone shares one buffer.
        return this;
    }

    public char[] getChars(Workbook workbook) {
        return buffer;
    }

    public void reset(Workbook workbook) {
    }

    @Override
    public String toDisplayString(Workbook workbook) {
        return "";
    }
    
    public void setFlags(short flag) {
        
    }
}
