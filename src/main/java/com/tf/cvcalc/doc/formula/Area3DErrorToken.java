package com.tf.cvcalc.doc.formula;

/**
 * A 3D area error token that stores a sheet index.
 */
public class Area3DErrorToken extends Ref3DErrorToken implements FormulaRangeRef, SheetIndexed {

	
	/**
	 * Instantiates a new Area3DErrorToken. This token will
	 * get the code 61.
	 * @param sheetIndex the sheet index for this Area3DErrorToken
	 */
	public Area3DErrorToken(int sheetIndex) {
		super((byte)61, sheetIndex);
	}


	/**
	 * Instantiates a new Area3DErrorToken.
	 * 
	 * @param tokenCode the code for the token to create
	 * @param sheetIndex the sheet index for this Area3DErrorToken
	 */
	public Area3DErrorToken(byte tokenCode, int sheetIndex) {
		super(tokenCode, sheetIndex);
	}


	/**
	 * Returns the String "AreaErr3D".
	 */
	@Override
	protected String getTypeName() {
		return "AreaErr3D";
	}


	/**
	 * Writes the token code, the sheet index as a short and 16 bytes set to 0.
	 * @see com.tf.cvcalc.doc.formula.Ref3DErrorToken#write(com.tf.cvcalc.doc.formula.FormulaWriter)
	 */
	@Override
	public void write(FormulaWriter writer) {
		writer.writeByte(this.tokenType);
		writer.writeShort((short)sheetIndex);
		writer.reserve(16);
	}


	/**
	 * Returns the size of the byte representation, which is 19.
	 */
	@Override
	public short getSize() {
		return 19;
	}

	public String getDescription(){
		return null;
	}
}
