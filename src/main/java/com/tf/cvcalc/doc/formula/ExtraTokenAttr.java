/*
 * Writes an attribute token with type byte 32, followed by a fixed short value 2 after the base
 * attribute fields.
 */
package com.tf.cvcalc.doc.formula;

// Extra Token Attribute
//
public class ExtraTokenAttr extends AttrToken {
    public ExtraTokenAttr()
    {
        super((byte)32);
    }
    
    @Override
    public void write(FormulaWriter formulaWriter)
    {
        super.write(formulaWriter);    // spEtc(0x20), offSet
        formulaWriter.writeShort((short) 2);   // eType
    }

    @Override
    public short getSize()
    {
        // The size adds the two bytes written by write, so the two methods must change together.
        return (short)(super.getSize() + 2);
    }
}
