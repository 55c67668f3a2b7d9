package com.tf.cvcalc.doc.formula;

/**
 * Formula tokens used to indicate skipping sections of the tree.
 * 
 */
public class SkipFormulaToken extends AttrToken
{

    private int cachedSize = -1;


    /**
     * Creates a new SkipFormulaToken instance.
     */
    public SkipFormulaToken()
    {
        super((byte) 2);
    }


    /**
     * Creates a new SkipFormulaToken instance with a precomputed size.
     */
    public SkipFormulaToken(int size)
    {
        super((byte) 2);
        this.cachedSize = size;
    }


    @Override
    public void write(FormulaWriter writer)
    {
        super.write(writer);

        writer.writeShort((short) computeSize());
    }


    /**
     * Computes the number of bytes to skip.
     */
    private int computeSize()
    {
        if (cachedSize == -1)
        {
            cachedSize = 0;

            FormulaToken2 p = getParent();
            int count = p.indexOf(this) + 1;

            for (int i = count; i < p.getChildCount(); i++)
            {
                FormulaToken2 child = p.getChild(i);

                cachedSize += FormulaUtils.getTotalLength(child);

                // stop at the next jump token
                if (child instanceof JumpFormulaToken)
                    break;
            }
        }

        return cachedSize;
    }

    @Override
    public short getSize()
    {
        return (short) (super.getSize() + 2);
    }

}
