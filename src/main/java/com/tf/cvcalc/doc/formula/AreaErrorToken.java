/*
 * Area reference error token that serializes as its type byte followed by sixteen reserved bytes,
 * matching its reported size.
 */
package com.tf.cvcalc.doc.formula;

/**
 * AREA ERROR CONSTANT.
 * 
 * <p>
 * Represents an area reference error.
 * </p>
 *  
 */
public class AreaErrorToken extends ReferenceErrorToken implements FormulaRangeRef
{

	public AreaErrorToken()
	{
		super((byte) 43);
	}
    
	public AreaErrorToken(byte tokenClass)
	{
		super(tokenClass);
	}
	
    @Override
    protected String getTypeName()
    {
        return "AreaErr";
    }
	
    @Override
    public void write(FormulaWriter writer)
	{		
		writer.writeByte(tokenType);		
		writer.reserve(16);
	}


	@Override
	public short getSize()
	{
		// One type byte plus the sixteen reserved in write; change both together.
		return 17;
	}
	
}
