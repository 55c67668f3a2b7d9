package com.tf.cvcalc.doc.formula;

/**
 * 'attrChoose' token (attribute 4): put before the values of CHOOSE, it
 * holds the jump table with the offset of each value.
 */
public class ArrayMarkerToken extends AttrToken {

    public ArrayMarkerToken() {
        super((byte) 4);
    }

    /**
     * Counts the values of the CHOOSE call that follow this token.
     */
    private int countChoices() {
        FormulaToken2 p = getParent();
        int count = 0;
        for (int i = p.indexOf(this) + 1; i < p.getChildCount(); i++) {
            if (!(p.getChild(i) instanceof AttrToken)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the number of values and the offsets, from the start of the
     * jump table, of each value and of the end of the last one.
     */
    @Override
    public void write(FormulaWriter writer) {
        super.write(writer);
        int count = countChoices();
        writer.writeShort((short) count);

        FormulaToken2 p = getParent();
        int offset = 2 * (count + 1);
        writer.writeShort((short) offset);
        for (int i = p.indexOf(this) + 1; i < p.getChildCount(); i++) {
            FormulaToken2 child = p.getChild(i);
            offset += FormulaUtils.getTotalLength(child);
            if (child instanceof JumpFormulaToken) {
                writer.writeShort((short) offset);
            }
        }
    }

    @Override
    public short getSize() {
        return (short) (super.getSize() + 2 + 2 * (countChoices() + 1));
    }
}
