package com.tf.cvcalc.doc.formula;

/**
 * A formula part that represents whitespace embedded into a formula string.
 * The kind of whitespace, i.e. whether it is whitespace that represents a
 * blank or a line feed, can be retrieved by calling {@link #getKind()}.
 */
public class WhitespaceToken extends AttrToken{
	
	public static final byte PREFIX_NONE	= 0x00;
	
	public static final byte PREFIX_SPACE	= 0x01;
	
	public static final byte PREFIX_NEWLINE	= 0x02;
	
	public static final byte PREFIX_BLANK_LINE	= 0x03;
	
	public static final byte BLANK_KIND_NONE	= 0x00;
	
	/** Whitespace that represents a line break - type A. */
	public static final byte BLANK_KIND_BREAK_A	= 0x01;
	
	/** Whitespace that represents a space - type A. */
	public static final byte BLANK_KIND_SPACE_A	= 0x02;
	
	/** Whitespace that represents a line break - type B. */
	public static final byte BLANK_KIND_BREAK_B	= 0x03;
	
	/** Whitespace that represents a space - type B. */
	public static final byte BLANK_KIND_SPACE_B	= 0x04;
	
	/** Whitespace that represents a line break - type C. */
	public static final byte BLANK_KIND_BREAK_C	= 0x05;
	
	/** Whitespace that represents a space - type C. */
	public static final byte BLANK_KIND_SPACE_C	= 0x06;
	
	
	
	/** declare an field that stores a kind of the whitespace format abstraction for xls */
	private byte	kind;
	
	
	/** declare an field that stores a count of whitespace repeatition for xls */
	private int		count;
	
	
	
	/**
	 * Creates a new instance of WhitespaceToken.
	 * This WhitespaceToken gets the code 64. 
	 * @param	kind	the kind of the whitespace format abstraction of the whitespace to come
	 * @param	count	the number which this whitespace is repeated.
	 */
	public WhitespaceToken(byte kind, int count){
		super((byte)64);
		this.kind	= kind;
		this.count	= count;
	}
	
	
	/**
	 * Returns the kind of the whitespace format abstraction of the whitespace
	 * that is represented by this WhitespaceToken.
	 * @return	the kind of the whitespace format abstraction of this whitespace
	 */
	public byte getKind(){
		return this.kind;
	}
	
	
	/**
	 * Sets the attributes of this formula part to 0x41.
	 */
	public void resetFlags(){
		this.attributes = (byte)0x41;
	}
	
	
	/**
	 * Passes this token to the given visitor.
	 */
	@Override
	public void accept(FormulaVisitor visitor){
		visitor.visit(this);
	}
	
	
	/**
	 * Writes the byte representation of this formula part to the passed FormulaWriter
	 * @param	writer	the FormulaWriter to write the byte representation to
	 */
	@Override
	public void write(FormulaWriter writer){
		super.write(writer);
		writer.writeByte(this.kind);
		writer.writeByte((byte)count);
	}


	/**
	 * Returns the byte size of this formula part when written to a FormulaWriter.
	 * @return the byte size of this formula part when written to a FormulaWriter
	 */
	@Override
	public short getSize(){
		return (short)(super.getSize()  + 2);
	}


	/**
	 * Returns how many whitespace chars this WhitespaceToken represents.
	 * 
	 * @return how many whitespace chars this WhitespaceToken represents
	 */
	public int getCount() {
		return this.count;
	}


	/**
	 * Sets how many whitespace chars this WhitespaceToken represents.
	 * 
	 * @param count the number of whitespace chars to set for this WhitespaceToken
	 */
	public void setCount(int count) {
		this.count = count;
	}
}
