/*
 * Integer formula token with type byte 0x1e; the value is kept in the number-token base and
 * written as a 16-bit short after the base fields.
 */
package com.tf.cvcalc.doc.formula;

// Integer Token - biff8 : 0x1E
//
public class IntegerToken2 extends NumberToken {
    public IntegerToken2(int num)
    {
        super((byte)0x1e, num);
    }

    public int getIntValue()
    {
        return (int)getValue();
    }

    @Override
    protected String getTypeName()
    {
        return "Int"; //$NON-NLS-1$
    }

    @Override
    public void write(FormulaWriter formulaWriter)
    {
        super.write(formulaWriter);
        
        // Values outside the short range wrap on this cast, e.g. 70000 is written as 4464.
        short _n = (short)((int)getValue());
        formulaWriter.writeShort(_n);
    }
    
    @Override
    public short getSize()
    {
        return (short)(super.getSize() + 2);
    }
    
    public String getText()
    {
        return Integer.toString((int)getValue());
    }
}
