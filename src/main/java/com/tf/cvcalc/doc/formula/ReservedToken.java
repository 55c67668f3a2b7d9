package com.tf.cvcalc.doc.formula;

/**
 * A token with the code 16 that writes two zero bytes
 * after the data written by its superclass.
 */
public class ReservedToken extends AttrToken{
	
	/**
	 * Creates a new instance of ReservedToken. This ReservedToken gets the 
	 * code 16.
	 */
	public ReservedToken(){
		super((byte)16);
	}
	
	
	
	/**
	 * Writes the byte representation of this formula part to the
	 * given FormulaWriter.
	 * 
	 * @param writer the Object that the byte representation of this 
	 * ReservedToken shall be written to.
	 */
	@Override
	public void write(FormulaWriter writer){
		super.write(writer);
		writer.reserve(2);
	}
	
	
	/**
	 * Returns the byte size of the byte representation of this ReservedToken
	 * when written to a FormulaWriter, i.e. the size of the superclass plus 2.
	 * 
	 * @return the byte size of the byte representation of this ReservedToken
	 */
	@Override
	public short getSize(){
		return (short)(super.getSize() + 2);
	}
}
