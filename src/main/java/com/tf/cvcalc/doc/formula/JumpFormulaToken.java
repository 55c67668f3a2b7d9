package com.tf.cvcalc.doc.formula;

/**
 * Formula tokens used to indicate jump targets to a SkipFormulaToken.
 * 
 */
public class JumpFormulaToken extends AttrToken
{
    
    private int cachedSize = -1;
    
    /**
     * Creates a new JumpFormulaToken instance.
     */
    public JumpFormulaToken()
    {
        super((byte) 8);
    }
    
    /**
     * Creates a new JumpFormulaToken instance with a precomputed size.
     */
    public JumpFormulaToken(int size)
    {
        super((byte) 8);
        this.cachedSize = size;
    }

    @Override
    public void write(FormulaWriter writer)
    {
        super.write(writer);			
        writer.writeShort((short)computeSize());
    }

    /**
     * Computes the number of bytes to jump. 
     */
    private int computeSize()
    {
        if (cachedSize == -1)
        {
            cachedSize = 0;
            
            FormulaToken2 p = getParent();
            int count = p.indexOf(this);	
            
            for (int i=count+1; i<p.getChildCount(); i++)
            {
                FormulaToken2 child = p.getChild(i);
                
                cachedSize += FormulaUtils.getTotalLength(child);				              
            }
            
            // fixed adjustment on top of the following siblings' sizes
            cachedSize += 4;			
            cachedSize -= 1;
        }
        
        return cachedSize;
        
    }
    
    @Override
    public short getSize()
    {
        return (short)(super.getSize() + 2);
    }
    
}
