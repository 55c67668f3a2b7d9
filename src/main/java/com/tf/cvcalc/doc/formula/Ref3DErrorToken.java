package com.tf.cvcalc.doc.formula;

import com.tf.cvcalc.doc.ErrorValue;

/**
 * A 3D reference error token that stores a sheet index.
 */
public class Ref3DErrorToken extends ReferenceErrorToken implements FormulaRangeRef, SheetIndexed {

	/** The sheet index for this Ref3DErrorToken. */
	protected int sheetIndex;
	
	/** The workbook reference for this Ref3DErrorToken. */
	protected ErrorValue workbook;
	
	
	/**
	 * Instantiates a new Ref3DErrorToken. This token will
	 * get the code 60.
	 * @param workbook the workbook reference for this Ref3DErrorToken
	 */
	public Ref3DErrorToken(ErrorValue workbook) {
		super((byte)60);
		this.workbook = workbook;
	}


	/**
	 * Instantiates a new Ref3DErrorToken. This token will
	 * get the code 60.
	 * @param sheetIndex the sheet index for this Ref3DErrorToken
	 */
	public Ref3DErrorToken(int sheetIndex) {
		super((byte)60);
		this.sheetIndex = sheetIndex;
	}


	/**
	 * Instantiates a new Ref3DErrorToken.
	 * 
	 * @param tokenCode the code for the token to create
	 * @param sheetIndex the sheet index for this Ref3DErrorToken
	 */
	public Ref3DErrorToken(byte tokenCode, int sheetIndex) {
		super(tokenCode);
		this.sheetIndex = sheetIndex;
	}
	
	/**
	 * Instantiates a new Ref3DErrorToken.
	 * 
	 * @param tokenCode the code for the token to create
	 * @param workbook the workbook reference for this Ref3DErrorToken
	 */
	public Ref3DErrorToken(byte tokenCode, ErrorValue workbook) {
		super(tokenCode);
		this.workbook = workbook;
	}

	
	/**
	 * Returns the sheet index for this Ref3DErrorToken.
	 * {@inheritDoc}
	 */
	public int getSheetIndex(){
		return this.sheetIndex;
	}


	/**
	 * Returns the String "RefErr3D".
	 */
	@Override
	protected String getTypeName() {
		return "RefErr3D";
	}
	
	
	/**
	 * Writes the byte representation of this Ref3DErrorToken to the passed FormulaWriter.
	 * The format is the token code, the sheet index as a short and 8 bytes set to 0.
	 * 
	 * @param writer the FormulaWriter to write the byte representation to.
	 */
	@Override
	public void write(FormulaWriter writer) {
		writer.writeByte(this.tokenType);
		writer.writeShort((short)sheetIndex);
		writer.reserve(8);
	}


	/**
	 * Returns the size of the byte representation of this Ref3DErrorToken that is 11 bytes long.
	 * 
	 * @return the size of the byte representation of this Ref3DErrorToken
	 */
	@Override
	public short getSize() {
		return 11;
	}


	/**
	 * Sets the sheet index to the given value.
	 * @see com.tf.cvcalc.doc.formula.SheetIndexed#setSheetIndex(int)
	 */
	public void setSheetIndex(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}


	/**
	 * @return the workbook reference for this Ref3DErrorToken
	 */
	public ErrorValue getWorkbook() {
		return this.workbook;
	}
}
