package com.tf.cvcalc.doc.formula;

public class MemErrToken extends MemBaseToken
	implements FormulaRangeRef {

	private byte errorCode;

	// Constructor
	public MemErrToken(byte errorCode) {
    	super((byte) 39);
		this.errorCode = errorCode;		
    }
    
    public MemErrToken(byte type, byte errCode) {
    	super(type); 
    	this.errorCode = errCode;		
    }

    /**
     * Constructor with Stream information
     */
    public MemErrToken(byte errCode, int id) {
    	this((byte) 39, errCode, id);
    }
    
    public MemErrToken(byte type, byte error, int id) {
    	super(type, id);

		errorCode = error;
	}

	/**
     * Inherited from FormulaNode, this method returns "MemErr"
     * to display which kind of token is this object.
     */
     protected String getTypeName() {
    	return "MemErr";
     }

     public void write(FormulaWriter out) {
         
        out.writeByte(tokenType);
        out.writeByte(errorCode);
		out.reserve(3);
		
        // calculate the total numbers of bytes of all RPN objects in this MemNode(MemXXXXXTokens)
		if (offset == -1) {
		    // first depth is all with parent as 0. so modify to get the total counts.
		    offset = FormulaUtils.getTotalLength(getChild(0));
		}

		out.writeShort((short) offset);
     }
}
