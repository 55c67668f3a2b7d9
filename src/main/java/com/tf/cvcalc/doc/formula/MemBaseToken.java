package com.tf.cvcalc.doc.formula;

public class MemBaseToken extends BaseToken {

    // Store Offset used in this method (MemXXXXXTokens).
	protected int offset;

	/**
     * Constructor
     */
    public MemBaseToken(byte type) {
        super(type);
        offset = -1;
    }

    public MemBaseToken(byte type, int offset) {
        super(type);
        this.offset = offset;
    }


    /**
     * this puts its data to the FormulaWriter based on the grammar when the doc is saved.
     */
    public void write(FormulaWriter out) {

		super.write(out);

		out.reserve(4);
		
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
		return (short) (super.getSize() + 6);
	}
	
	/**
	 * visitor method
	 */
	public void accept(FormulaVisitor visitor) {
	    
		visitor.visit(this);
	}
}
