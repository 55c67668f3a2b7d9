/*
 * Formula token with one trailing attribute byte. The byte is written after everything its parent
 * writes, and the constants below are its bit flags.
 */
package com.tf.cvcalc.doc.formula;

/**
 * AttrToken<br>
 * <br/>
 * Token carrying an attribute byte.
 * <br/>
 */
public abstract class AttrToken extends ParenOpenToken {
    /**
     * Each flag is a single bit, so flags combine with bitwise OR. ATTR_SEMI is 65, which is the
     * space flag plus the value bit.
     */
    public static final byte ATTR_VALUE = 1;
    public static final byte ATTR_CHOOSE = 2;
    public static final byte ATTR_SUM = 4;
    public static final byte ATTR_SPACE = 8;
    public static final byte ATTR_VOLATILE = 16;
    public static final byte ATTR_IF = 32;
    public static final byte ATTR_SPACE_FLAG = 64;
    public static final byte ATTR_SEMI = ATTR_SPACE_FLAG + 1;

    protected byte attributes;

    public AttrToken(byte attributes) {
        super((byte) 25);
        this.attributes = attributes;
    }

    @Override
    protected String getTypeName() {
        return "Attr";
    }

    public byte getAttributes() {
        return this.attributes;
    }

    @Override
    public void write(FormulaWriter writer) {
        super.write(writer);

        writer.writeByte(this.attributes);
    }

    @Override
    public short getSize() {
        // The one extra byte is the attribute byte that write appends.
        return (short) (super.getSize() + 1);
    }
}
