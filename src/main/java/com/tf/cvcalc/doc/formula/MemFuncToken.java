package com.tf.cvcalc.doc.formula;

/**
 * This represents MemFuncToken
 */
public class MemFuncToken extends MemBaseToken
	implements FormulaRangeRef {

	/**
	 * Constructor
	 */
	public MemFuncToken() {
    	super((byte) 41);
    }
    
	/**
	 * Constructor
	 */
    public MemFuncToken(int id) {
    	this((byte) 41, id);
    }
 	    
    /**
     * Constructor with Stream information
     */
    public MemFuncToken(byte type, int id) {
    	super(type, id);
    }
    
	/**
     * Inherited from FormulaNode, this method returns "MemFunc"
     * to display which kind of token is this object.
     */
     protected String getTypeName() {
    	return "MemFunc";
     }
     
    /**
     * this puts its data to the FormulaWriter based on the grammar when the doc is saved.
     */	 
    public void write(FormulaWriter out) {
        
        out.writeByte(tokenType);
        	    
        // calculate the total numbers of bytes of all RPN objects in this MemNode(MemXXXXXTokens)
		if (offset == -1) {
		    // first depth is all with parent as 0. so modify to get the total counts.
		    offset = FormulaUtils.getTotalLength(getChild(0));
		}

		out.writeShort((short) offset);        
    }
    

    /**
     * Return the byte size of this object for the formula size
     */
	public short getSize() {
		return 3;
	}    
}
