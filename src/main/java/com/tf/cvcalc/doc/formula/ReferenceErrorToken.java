/*
 * Represents a #REF! token whose written form is the base token followed by eight reserved bytes,
 * with getSize reporting the same eight extra bytes.
 */
package com.tf.cvcalc.doc.formula;

/**
 * REFERENCE ERROR CONSTANT.
 * 
 * <p>
 * Represents a reference error (#REF!) reference.
 * </p>
 *  
 */
public class ReferenceErrorToken extends BaseToken implements FormulaRangeRef
{

	public ReferenceErrorToken()
	{
		super((byte) 42);
	}


	public ReferenceErrorToken(byte tokenClass)
	{
		super(tokenClass);
	}

	
	@Override
	protected String getTypeName()
	{
		return "RefErr";
	}
	
	
	@Override
	public void write(FormulaWriter writer)
	{
	    super.write(writer);		
		writer.reserve(8);
	}


	@Override
	public short getSize()
	{
		// This 8 must match the reserve(8) in write, or sizes computed from getSize will not fit
		// the written bytes.
		return (short)(super.getSize() + 8);
	}

}
